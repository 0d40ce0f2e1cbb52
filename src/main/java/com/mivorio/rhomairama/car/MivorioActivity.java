package com.mivorio.rhomairama.car;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the content through the setContentView() hook, sets up
 * the toolbar when the subclass enables it and hands its colours to onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached, that is whether the up button leads to a
     * screen of this app.
     */
    static class NavigationHelper {
        /**
         * True when the activity's parent class names (getParentClassNamesArray) name a class
         * other than the activity itself. The style names the navigation look and is not used.
         */
        boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity)) {
                return false;
            }
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            String own = activity.getClass().getName();
            String prefix = activity.getPackageName() + ".";
            if (parents != null) {
                for (String parent : parents) {
                    if (parent != null && parent.length() > 0 && !own.equals(prefix + parent) && !own.equals(parent)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Unless the screen colours its window itself, the status bar takes the theme's dark
        // primary colour.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
        }
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(!isDetailActivity() && isParentReachable());
                }
            }
        }
    }

    /**
     * Once the subclass has built its views, hands it the toolbar's colour (the theme's primary
     * colour, -1 without a toolbar); the accent is left to the theme (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(findViewById(R.id.toolbar) != null ? ThemeUtils.getThemeColor(this, R.attr.colorPrimary) : -1, -1);
        }
        // Ads load once the first frame is up, so they don't hold up the screen.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the screen's layout; called from onCreate before any view is looked up. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    /** True when the screen colours its window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The toolbar's colour and an accent colour, -1 where there is none. */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The class names, relative to the package, of the screens this one belongs to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Called when an ad may be loaded after the screen has settled. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu, whose menu the inflater has filled. withDefaults
     * would add the base screen's own entries; there are none, so it only shows the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withDefaults) {
        return super.onCreateOptionsMenu(menu);
    }
}
