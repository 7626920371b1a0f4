/*
 * Implements AdProvider with each method returning a fixed refusal.
 */
package com.mivorio.dev712252.app778962;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad provider that does nothing.
 */
public final class NoOpAdProvider3 extends AdProvider {
	@Override
	protected int getAdType() {
		return 0;
	}
	
	@Override
	public boolean showBanner(Activity activity, ViewGroup bannerPlaceholder,
			int themeColor) {
		// False is returned at once; bannerPlaceholder and themeColor are ignored.
		return false;
	};
	
	@Override
	protected boolean isReady(){
		// Never ready, whatever state the app is in.
		return false;
	}
	
	@Override
	protected boolean showInline(Activity activity, View placeholder){
		return false;
	}
}
