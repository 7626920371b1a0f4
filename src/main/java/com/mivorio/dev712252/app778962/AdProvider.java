package com.mivorio.dev712252.app778962;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network the app can ask for banners and inline ads.
 */
public abstract class AdProvider {
    protected abstract int getAdType();

    /**
     * Returns true when a banner was placed in the placeholder.
     */
    public abstract boolean showBanner(Activity activity, ViewGroup bannerPlaceholder, int themeColor);

    protected abstract boolean isReady();

    protected abstract boolean showInline(Activity activity, View placeholder);
}
