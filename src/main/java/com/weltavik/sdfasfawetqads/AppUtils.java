package com.weltavik.sdfasfawetqads;

import android.content.Context;

/**
 * What a screen needs to know of the app.
 */
final class AppUtils {

	private AppUtils() {
	}

	/** The app's name, which a share names when there is no track; the theme colour changes nothing. */
	static String getAppName(Context context, int themeColor) {
		return context.getString(R.string.app_name);
	}

	/** The theme's primary colour. */
	static int getThemeColor(Context context) {
		return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
	}

	// Other names the screens call the members above by.
	static String getTitle(Context context, int themeColor) { return getAppName(context, themeColor); }
	static int getAccentColor(Context context) { return getThemeColor(context); }
}
