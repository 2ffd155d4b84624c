/*
 * Tests how AspectRatioImageView measures itself, running under Robolectric with a plain Activity
 * as context. Each test builds the view from attribute pairs and gives it a 200x100 drawable, so
 * the ratio is 2:1. It then measures the view with chosen specs and compares the measured width
 * and height. The aspectFlags value picks how the view follows that ratio. parentViewId with
 * widthRatio and heightRatio limits the box to a fraction of a named ancestor's size.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view with the given attributes, holding a 200x100 drawable. */
    private AspectRatioImageView view(String... attrs) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // Arguments come in pairs: a decimal attribute id, then its value. An odd count makes
        // attrs[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < attrs.length; i += 2) builder.addAttribute(Integer.parseInt(attrs[i]), attrs[i + 1]);
        AttributeSet set = builder.build();
        AspectRatioImageView v = new AspectRatioImageView(activity, set);
        // A ColorDrawable has no intrinsic size of its own, so both getters are overridden to give
        // the fixed 2:1 ratio every test relies on.
        Drawable d = new ColorDrawable(0xff0000ff) {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        v.setImageDrawable(d);
        return v;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void heightFollowsWidthAtTheDrawablesRatio() {
        // With flag 1 and an exact width of 300, the height comes from the ratio: 300 * 100 / 200
        // = 150, well under the AT_MOST limit of 1000.
        AspectRatioImageView v = view("" + R.attr.aspectFlags, "1");
        v.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitTheDrawableInsideTheBox() {
        // With flags 3 the 2:1 drawable must fit a 300x300 square, so the width is the binding
        // side, giving 300x150.
        AspectRatioImageView v = view("" + R.attr.aspectFlags, "3");
        v.measure(exactly(300), exactly(300));
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void anAncestorsSizeTimesItsRatioCapsTheView() {
        FrameLayout ancestor = new FrameLayout(activity);
        // The id matches the "@android:id/content" reference passed as parentViewId below.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView v = view("" + R.attr.aspectFlags, "3", "" + R.attr.parentViewId, "@android:id/content",
                "" + R.attr.widthRatio, "0.5", "" + R.attr.heightRatio, "0.5");
        ancestor.addView(v);
        // The ancestor is never measured here, so its 400x400 size comes only from its layout
        // params.
        v.measure(exactly(1000), exactly(1000));
        // The 1000x1000 box is capped to half the ancestor's 400x400: the drawable fits 200x100.
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());
    }
}
