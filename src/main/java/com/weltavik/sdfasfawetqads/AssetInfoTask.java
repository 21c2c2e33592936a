package com.weltavik.sdfasfawetqads;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset track through its AssetFileDescriptor.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetInfoTask(Callback callback) {
		super(callback);
	}

	AssetInfoTask(TrackInfoListener listener) {
		super(result -> listener.onTrackInfo((TrackInfo) result));
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		return TrackInfo.read(null, files[0]);
	}
}
