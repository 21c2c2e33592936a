package com.weltavik.sdfasfawetqads;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a live stream's status from its Shoutcast server's 7.html, whose body is the line
 * "currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
final class Fetcher {

	/** The page could not be read. */
	static final int ERROR_READ = -1;
	/** The page holds no status line. */
	static final int ERROR_PAGE = -3;

	/** Told, on the main thread, what a MetadataTask made with it got. */
	interface FetchListener {
		/** The status, or TrackInfo2.empty() when there is none; called after any onError. */
		void onFetched(TrackInfo2 info);

		/** Why there is no status for the stream at url: ERROR_READ or ERROR_PAGE. */
		void onError(String url, int code);
	}

	private Fetcher() {
	}

	/** Reads the 7.html of the server of the stream at streamUrl. */
	static TrackInfo2 fetch(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")
				.openConnection();
		// The server gives the page only to browsers; to other clients it sends the stream.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		StringBuilder html = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				html.append(line);
			}
		}
		return parse(html.toString());
	}

	/**
	 * The status line of a 7.html body, its tags left out. The song title is the rest of the line,
	 * commas and all. TrackInfo2.empty() when the body holds no such line.
	 */
	static TrackInfo2 parse(String html) {
		String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length < 7) {
			return TrackInfo2.empty();
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(values[i].trim());
			}
		} catch (NumberFormatException e) {
			return TrackInfo2.empty();
		}
		return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values[6]);
	}
}
