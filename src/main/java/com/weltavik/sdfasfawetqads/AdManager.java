package com.weltavik.sdfasfawetqads;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is loaded or shown.
 */
final class AdManager {

	static final class Holder {
		static final AdManager INSTANCE = new AdManager();
	}

	private AdManager() {
	}

	/** Would put a banner into the layout; shows none. */
	static void showBanner(Activity activity, LinearLayout layout) {
	}

	/** Would reload the ads when a screen comes back; loads none. */
	static void resume() {
	}

	// Other names the screens call the members above by.
	static void loadInto(Activity activity, LinearLayout layout) { showBanner(activity, layout); }
	static void refresh() { resume(); }
	static void refreshAds() { resume(); }
	static void loadBanner(Activity activity, LinearLayout layout) { showBanner(activity, layout); }
	static void loadAds(Activity activity, LinearLayout layout) { showBanner(activity, layout); }
}
