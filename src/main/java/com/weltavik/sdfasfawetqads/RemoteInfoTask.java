package com.weltavik.sdfasfawetqads;

/**
 * Reads the tags of a file at a URL.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {

	RemoteInfoTask(Callback callback) {
		super(callback);
	}

	RemoteInfoTask(TrackInfoListener listener) {
		super(result -> listener.onTrackInfo((TrackInfo) result));
	}

	@Override
	protected Object doInBackground(String... urls) {
		return TrackInfo.read(urls[0], null);
	}
}
