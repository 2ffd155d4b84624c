/*
 * Sizes an ImageView so that its measured box keeps the intrinsic aspect ratio of its drawable.
 * The constructor reads the layout attributes once into final fields. onMeasure subtracts padding
 * from the offered sizes and may lower those limits to a scaled size of a chosen ancestor. It then
 * picks a sizing mode from the flags and passes exact specs to ImageView.onMeasure. When there is
 * no drawable, no usable intrinsic size or no flag set, the parent's specs pass through unchanged.
 */
package com.Evnotro.LaguSaredonaKuburanBand;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean matchWidthFlag;
    private final boolean matchHeightFlag;
    /**
     * Resource id of the ancestor whose size caps this view. -1, the default when the attribute is
     * absent, turns the lookup off.
     */
    private final int parentViewId;
    /**
     * Fractions of that ancestor's width and height used as the cap. Both default to 1, and when
     * both are exactly 1 the ancestor lookup is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectFlags is a bit mask: bit 1 derives height from width, bit 2 derives width from
        // height, both together fit the drawable inside the available box.
        matchWidthFlag = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
        matchHeightFlag = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // The TypedArray must be recycled once all values are copied out, and it must not be read
        // afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int paddingX = getPaddingLeft() + getPaddingRight();
        int paddingY = getPaddingTop() + getPaddingBottom();
        // Space left for the drawable after padding: a 320-pixel spec with 8 + 8 padding gives
        // 304.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        if (parentViewId != -1 && (widthRatio != 1f || heightRatio != 1f))
        {
            // Walk up the view ancestors looking for the one whose size limits this view
            View parentView = getParent() instanceof View ? (View)getParent() : null;

            while (parentView != null)
            {
                if (parentView.getId() == parentViewId)
                {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();

                    if (layoutParams != null)
                    {
                        double parentWidth;
                        double parentHeight;

                        // A positive layout width is a fixed pixel size, while MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the ancestor's last measured width. For
                        // example, measured width 600, ratio 0.5 and padding 16 give a cap of 284.
                        if (layoutParams.width > 0)
                        {
                            parentWidth = layoutParams.width * widthRatio - paddingX;
                        }
                        else
                        {
                            parentWidth = parentView.getMeasuredWidth() * widthRatio - paddingX;
                        }

                        if (layoutParams.height > 0)
                        {
                            parentHeight = layoutParams.height * heightRatio - paddingY;
                        }
                        else
                        {
                            parentHeight = parentView.getMeasuredHeight() * heightRatio - paddingY;
                        }

                        // The ancestor can only shrink the limits, never enlarge them, and a cap
                        // that comes out zero or negative is ignored.
                        if (parentWidth > 0 && maxWidth > parentWidth) maxWidth = parentWidth;
                        if (parentHeight > 0 && maxHeight > parentHeight) maxHeight = parentHeight;
                    }

                    // Only the nearest ancestor with the id is used, even when it has no layout
                    // params.
                    break;
                }

                parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            double originalWidth;
            double originalHeight;

            // Fit mode uses one scale factor, the smaller of the two, so the aspect ratio is kept
            // and both limits are met. For example, limits 300x400 and a 100x50 drawable give
            // scales 3 and 8, so the factor is 3 and the result is 300x150 plus padding.
            if (matchWidthFlag && matchHeightFlag)
            {
                originalWidth = d.getIntrinsicWidth();
                originalHeight = d.getIntrinsicHeight();

                if (originalWidth > 0 && originalHeight > 0)
                {
                    double widthScale = Math.abs(maxWidth / originalWidth);
                    double heightScale = Math.abs(maxHeight / originalHeight);

                    double widthHeightFactor = Math.min(widthScale, heightScale);

                    int width = (int)(originalWidth * widthHeightFactor + 0.5) + paddingX;
                    int height = (int)(originalHeight * widthHeightFactor + 0.5) + paddingY;

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                    );
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchWidthFlag)
            {
                originalWidth = d.getIntrinsicWidth();

                if (originalWidth > 0)
                {
                    originalHeight = d.getIntrinsicHeight();

                    // Height follows the available width, and the width spec passes through as
                    // given. For example, width 300 and a 200x100 drawable give (int)(0.5 + 150) =
                    // 150 plus vertical padding; adding 0.5 rounds to the nearest pixel.
                    int height = (int)(0.5 + (maxWidth * originalHeight) / originalWidth) + paddingY;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchHeightFlag)
            {
                originalHeight = d.getIntrinsicHeight();

                if (originalHeight > 0)
                {
                    originalWidth = d.getIntrinsicWidth();

                    // Mirror of the width case: width follows the available height, and the height
                    // spec passes through as given.
                    int width = (int)(0.5 + (maxHeight * originalWidth) / originalHeight) + paddingX;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                // With no flag set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
