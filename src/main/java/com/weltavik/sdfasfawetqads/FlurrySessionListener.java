package com.weltavik.sdfasfawetqads;

import com.flurry.android.FlurryAgentListener;

/**
 * The listener AndromoApplication hands to the analytics agent. The app does nothing when a
 * session starts.
 */
final class FlurrySessionListener implements FlurryAgentListener {

	@Override
	public void a() {
	}
}
