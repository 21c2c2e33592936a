package com.weltavik.sdfasfawetqads;

/**
 * Told, on the main thread, the tags AssetInfoTask or RemoteInfoTask read: null when the file could
 * not be read.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
