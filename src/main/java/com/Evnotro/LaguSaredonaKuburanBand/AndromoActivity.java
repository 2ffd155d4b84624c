package com.Evnotro.LaguSaredonaKuburanBand;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The app-builder template's base screen: it sets the screen's layout, its app bar (the layout's
 * Toolbar) with the up arrow when a parent screen is reachable, and hands the app bar's colours to
 * the screen.
 */
public abstract class AndromoActivity extends Activity {

    /** Decides whether one of a screen's parent screens is an activity of this app. */
    static class ParentChecker {

        ParentChecker() {
        }

        /** The style names the template's navigation style; this app has one, so it is not read. */
        boolean isReachable(Activity activity, String style) {
            for (String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app
                }
            }
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setActionBar((Toolbar)findViewById(R.id.toolbar));
            if (isParentReachable()) getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has built its views by now, so the app bar's colours can be applied to them.
        if (isToolbarEnabled()) {
            int color = -1;
            int textColor = -1;
            int toolbarTheme = ThemeUtils.resolveToolbarThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themed = ThemeUtils.getThemedContext(this, toolbarTheme);
                color = ThemeUtils.getThemeColor(themed, R.attr.colorPrimary);
                textColor = ThemeUtils.getTextColor(themed);
            }
            onToolbarSwatchReady(color, textColor);
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    /** The app bar's colour and its text colour; -1 means none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Loads the screen's ads once it shows. */
    public void onDelayedAdLoad() {
    }

    /** The app bar shows the activity's title. */
    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** The template's own menu items would be added when showTemplateItems is true; this app has none. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showTemplateItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** What the screen keeps across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
