package com.weltavik.sdfasfawetqads;

import java.io.IOException;

/**
 * Reads a live stream's status from its server's 7.html (Fetcher). Its result is a TrackInfo2,
 * TrackInfo2.empty() when the page could not be read or holds no status.
 */
final class MetadataTask extends TrackInfoTask<String> {

	private final Fetcher.FetchListener listener;
	private String url;
	private int error;

	MetadataTask(Callback callback) {
		super(callback);
		listener = null;
	}

	MetadataTask(Fetcher.FetchListener listener) {
		super(result -> listener.onFetched((TrackInfo2) result));
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(String... urls) {
		url = urls[0];
		try {
			TrackInfo2 info = Fetcher.fetch(url);
			if (info == TrackInfo2.empty()) {
				error = Fetcher.ERROR_PAGE;
			}
			return info;
		} catch (IOException e) {
			error = Fetcher.ERROR_READ;
			return TrackInfo2.empty();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (listener != null && error != 0) {
			listener.onError(url, error);
		}
		super.onPostExecute(result);
	}
}
