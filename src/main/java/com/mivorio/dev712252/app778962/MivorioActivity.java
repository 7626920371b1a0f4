package com.mivorio.dev712252.app778962;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the layout and action bar, logs the page view and navigates up
 * to the parent screens named by getParentClassNamesArray.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /**
     * Finds the screen that up navigation returns to.
     */
    public static class NavigationHelper {
        /**
         * A launcher entry shows no up arrow; any other screen can go up when one of its parent
         * classes is another screen of the app.
         */
        public boolean isParentReachable(Context context, String type) {
            // The type argument is not used. Only the activity itself is examined.
            return context instanceof MivorioActivity
                    && !isLauncher((Activity) context)
                    && getParentClass((MivorioActivity) context) != null;
        }

        static Class<?> getParentClass(MivorioActivity activity) {
            String[] classNames = activity.getParentClassNamesArray();
            if (classNames != null) {
                for (String className : classNames) {
                    // The screen's own class is skipped, so a screen never goes up to itself.
                    if (!activity.getClass().getName().equals(className)) {
                        try {
                            // The first name that loads wins, so the order of the array sets
                            // priority.
                            return Class.forName(className);
                        } catch (ClassNotFoundException e) {
                            // Not part of this build, try the next one
                        }
                    }
                }
            }
            return null;
        }

        private static boolean isLauncher(Activity activity) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(activity.getPackageName());
            ComponentName self = activity.getComponentName();
            for (ResolveInfo info : activity.getPackageManager().queryIntentActivities(launcher, 0)) {
                // Matched by class name against every launcher entry of this package.
                if (info.activityInfo != null && self.getClassName().equals(info.activityInfo.name)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the views inflated afterwards see the overrides.
        if (isDetailActivity()) {
            getTheme().applyStyle(getDetailOverridesResId(), true);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow is shown only when the subclass reports a reachable parent.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        Analytics.logPageView(getActivityTypeForAnalytics());
    }

    /**
     * The bar's colour is the theme's primary colour; the screen gets it once its own onCreate
     * has run.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        // Opaque white is also -1 as an int, so a white primary colour takes the no-colour path.
        int barColor = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        if (barColor != -1) {
            if (getActionBar() != null) {
                getActionBar().setBackgroundDrawable(new ColorDrawable(barColor));
            }
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(barColor);
            }
        }
        // Called even when no colour resolved. The muted colour passed here is always -1.
        onToolbarSwatchReady(barColor, -1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including configuration changes that recreate the screen.
        Analytics.endSession();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        if (getActionBar() != null) {
            getActionBar().setTitle(titleResId);
        }
    }

    /**
     * Shows the menu the screen inflated unless hidden is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean hidden) {
        // Shown only when the superclass agrees and hidden is false. The inflater is not used
        // here.
        return super.onCreateOptionsMenu(menu) && !hidden;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, NavigationHelper.getParentClass(this));
            // CLEAR_TOP returns to an existing parent instance and removes the screens above it;
            // finish also drops this one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Theme overrides applied to detail screens.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    /**
     * Called once the bar's colours are known; -1 means a colour is not known.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
