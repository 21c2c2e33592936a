// Stand-in for the analytics SDK (Flurry), which is not rebuilt: nothing is collected or sent.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

/** The analytics agent under the SDK's obfuscated member names. */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	/** Sets the version name reported with sessions; none are reported. */
	public static void a(String version) {
	}

	/** Initializes the agent with a builder's settings and the API key; starts no session. */
	public static void a(FlurryAgentListener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
			boolean captureUncaughtExceptions, boolean pulseEnabled, boolean performanceMetrics, int versionCode,
			Context context, String apiKey) {
	}

	/** Logs an event with its parameters; nothing is sent. */
	public static void b(String eventName, Map<String, String> parameters) {
	}

	/** The agent's settings, filled in before initialization. */
	public static final class Builder {
		public static FlurryAgentListener a;
		public boolean b = true;
		public int c = 5;
		public long d = 10000L;
		public boolean e = true;
		public boolean f;
		public boolean g;
		public int h;
	}
}
