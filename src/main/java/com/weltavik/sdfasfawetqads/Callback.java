package com.weltavik.sdfasfawetqads;

/**
 * Told, on the main thread, what a track-info task got: a TrackInfo2 from MetadataTask
 * (TrackInfo2.empty() when the server told nothing), a TrackInfo from AssetInfoTask and
 * RemoteInfoTask, or null when the file could not be read.
 */
interface Callback {
	void onFinish(Object result);
}
