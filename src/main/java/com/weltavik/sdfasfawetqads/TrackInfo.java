package com.weltavik.sdfasfawetqads;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * A file's tags as MediaMetadataRetriever reads them. A tag the file lacks is null.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String year;
	final String genre;

	private TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
	}

	/**
	 * Reads the tags of the file at url or, when url is null, of the asset file. Null when the file
	 * can't be read.
	 */
	static TrackInfo read(String url, AssetFileDescriptor file) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (url != null) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Nothing is left to do with it.
			}
		}
	}
}
