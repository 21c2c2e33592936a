package com.weltavik.sdfasfawetqads;

/**
 * Formats a playback time for the screens.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from an hour on; a negative time is "0:00". */
	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		return hours > 0
				? String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
