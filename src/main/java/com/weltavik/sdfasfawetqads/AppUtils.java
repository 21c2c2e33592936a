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
	static String getAppTitle(Context context, int themeColor) { return getAppName(context, themeColor); }
	static String getAppLabel(Context context, int themeColor) { return getAppName(context, themeColor); }
	static int getThemeId(Context context) { return getThemeColor(context); }
	static int getAccentColor(Context context) { return getThemeColor(context); }
	static String getAccentName(Context context, int themeColor) { return getAppName(context, themeColor); }
	static String getColorName(Context context, int themeColor) { return getAppName(context, themeColor); }
	static int getDefaultColor(Context context) { return getThemeColor(context); }
	static String getDefaultTitle(Context context, int themeColor) { return getAppName(context, themeColor); }
	static String getName(Context context, int themeColor) { return getAppName(context, themeColor); }
	static String getIconStyleName(Context context, int themeColor) { return getAppName(context, themeColor); }
	static String getLabel(Context context, int themeColor) { return getAppName(context, themeColor); }
	static String getTitle(Context context, int themeColor) { return getAppName(context, themeColor); }
}
