/*
 * Cancelling works across two threads: onStartCommand runs on the main thread and marks the uri in
 * the cancelled set at once, while onHandleIntent runs the queued downloads on the worker and copy
 * checks the set between writes. Each download request gets DOWNLOADING first and then DOWNLOADED,
 * CANCELLED or ERROR, all sent by broadcast with the request's own extras.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a url (EXTRA_FROM_URI) to a file (EXTRA_TO_PATH), one request at a time on its worker
 * thread, and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR with the request's uri,
 * path and autoplay flag. The CANCEL action stops the running download of its uri.
 */
public class FileDownloader extends IntentService {

	private static final String PACKAGE = "com.weltavik.sdfasfawetqads";
	private static final String ACTION_CANCEL = PACKAGE + ".FileDownloader.action.CANCEL";
	private static final String BROADCAST_ACTION_DOWNLOADING = PACKAGE + ".FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_ACTION_DOWNLOADED = PACKAGE + ".FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_ACTION_CANCELLED = PACKAGE + ".FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ACTION_ERROR = PACKAGE + ".FileDownloader.broadcast.ERROR";
	private static final String EXTRA_ACCEPT_HEADER = PACKAGE + ".extra.ACCEPT_HEADER";
	private static final String EXTRA_OVERWRITE = PACKAGE + ".extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES";

	/** Uris whose running download is to stop; written on the main thread, read on the worker. */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The mark is set here, before the queue, so a download already running on the worker sees
		// it at its next read; the CANCEL intent itself still goes through the queue and is
		// dropped in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		final File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// Clears a mark left by an earlier cancel of the same uri, so this new request is not
		// stopped at its first read.
		cancelled.remove(fromUri);
		broadcast(BROADCAST_ACTION_DOWNLOADING, intent, null);
		// An existing file counts as done with no connection unless EXTRA_OVERWRITE is true, so
		// DOWNLOADED follows DOWNLOADING at once.
		if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			broadcast(BROADCAST_ACTION_DOWNLOADED, intent, null);
			return;
		}
		String error;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// A status other than 200 becomes text such as "404 Not Found"; on 200 the error is
			// the content type only when it is unacceptable, so null means the copy goes ahead.
			error = code != HttpURLConnection.HTTP_OK ? code + " " + connection.getResponseMessage()
					: unacceptableType(connection.getContentType(), intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES));
			if (error == null) {
				final boolean complete = copy(connection.getInputStream(), file, fromUri);
				if (!complete) {
					// A cancelled copy leaves a partial file, so it is removed; the CANCELLED
					// broadcast still carries its path.
					file.delete();
				}
				broadcast(complete ? BROADCAST_ACTION_DOWNLOADED : BROADCAST_ACTION_CANCELLED, intent, null);
				return;
			}
		} catch (IOException e) {
			// Any IOException, from connecting or copying, deletes the file and its toString
			// becomes the error text.
			file.delete();
			error = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Reached on a bad status, an unacceptable type or an IOException.
		broadcast(BROADCAST_ACTION_ERROR, intent, getString(R.string.unable_to_download_file, fromUri, error));
	}

	/** Returns the content type when it starts with one of the unacceptable types, else null. */
	private static String unacceptableType(String contentType, ArrayList<String> unacceptable) {
		if (contentType != null && unacceptable != null) {
			for (String type : unacceptable) {
				// A prefix match: with "text/html" listed, "text/html; charset=utf-8" is returned
				// as the error.
				if (contentType.startsWith(type)) {
					return contentType;
				}
			}
		}
		return null;
	}

	/** Copies in to file; returns false when the download was cancelled on the way. */
	private boolean copy(InputStream in, File file, String fromUri) throws IOException {
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			final byte[] buffer = new byte[8192];
			for (int n; (n = input.read(buffer)) != -1;) {
				// Checked after each read and before its write, so those bytes are dropped;
				// try-with-resources closes both streams on this early return.
				if (cancelled.contains(fromUri)) {
					return false;
				}
				out.write(buffer, 0, n);
			}
		}
		return true;
	}

	private void broadcast(String action, Intent request, String errorMessage) {
		final Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(broadcastIntent);
	}
}
