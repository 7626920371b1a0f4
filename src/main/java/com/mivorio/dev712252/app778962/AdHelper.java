package com.mivorio.dev712252.app778962;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the ad providers, in order, to fill the screens' banner placeholders.
 */
public final class AdHelper {
    /**
     * Providers are asked in insertion order, and initialize clears the list first, so calling it
     * twice adds no duplicates.
     */
    private static final List<AdProvider> providers = new ArrayList<AdProvider>();
    /**
     * Weak references let a finished screen and its placeholder be garbage collected even though
     * they are remembered here.
     */
    private static WeakReference<Activity> lastActivity = new WeakReference<Activity>(null);
    private static WeakReference<ViewGroup> lastPlaceholder = new WeakReference<ViewGroup>(null);

    private AdHelper() {
    }

    public static void initialize() {
        providers.clear();
        providers.add(new NoOpAdProvider1());
        providers.add(new NoOpAdProvider2());
        providers.add(new NoOpAdProvider3());
        providers.add(new NoOpAdProvider4());
    }

    /**
     * The first provider that places a banner wins and the view is logged; a placeholder that no
     * provider fills is hidden.
     */
    public static void showBanner(Activity activity, ViewGroup bannerPlaceholder, AdConfig.Placement placement) {
        if (activity == null || bannerPlaceholder == null) {
            return;
        }
        // Remembered before any provider is asked, so refresh can retry even when this attempt hid
        // the placeholder.
        lastActivity = new WeakReference<Activity>(activity);
        lastPlaceholder = new WeakReference<ViewGroup>(bannerPlaceholder);
        TypedValue value = new TypedValue();
        // Providers get -1 when the theme does not resolve colorPrimary.
        int themeColor = activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        for (AdProvider provider : providers) {
            if (provider.showBanner(activity, bannerPlaceholder, themeColor)) {
                bannerPlaceholder.setVisibility(View.VISIBLE);
                Analytics.logBannerAd();
                return;
            }
        }
        bannerPlaceholder.setVisibility(View.GONE);
    }

    /**
     * Asks the providers again for the last placeholder that is still on screen.
     */
    public static void refresh() {
        Activity activity = lastActivity.get();
        if (activity != null && !activity.isFinishing()) {
            // The placeholder may already be collected; showBanner then returns without doing
            // anything.
            showBanner(activity, lastPlaceholder.get(), AdConfig.Placement.CONTENT);
        }
    }
}
