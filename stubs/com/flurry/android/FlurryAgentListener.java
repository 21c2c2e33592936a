// Stand-in for the analytics SDK (Flurry), which is not rebuilt: nothing is collected or sent.
package com.flurry.android;

/** Told when an analytics session starts. */
public interface FlurryAgentListener {
	void a();
}
