package com.weltavik.sdfasfawetqads;

/**
 * The app's preferences, one instance for the whole process.
 */
final class AppPreferences {

	static final class Holder {
		static final AppPreferences INSTANCE = new AppPreferences();
	}

	private AppPreferences() {
	}
}
