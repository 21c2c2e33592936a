package com.weltavik.sdfasfawetqads;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is loaded or shown.
 */
final class AdManager {

	static final class Holder {
		static final AdManager INSTANCE = new AdManager();
	}

	private AdManager() {
	}
}
