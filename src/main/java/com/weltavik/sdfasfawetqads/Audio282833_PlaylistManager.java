/*
 * An IntentService that loads, expands and saves one shared playlist in answer to LOAD, EXPAND,
 * SAVE and CANCEL actions, and reports each outcome by broadcast. Work intents run one at a time
 * on the worker thread in onHandleIntent. CANCEL is caught earlier, in onStartCommand on the main
 * thread, so it can flag the loader or expander that is running. Progress is kept as a
 * PlaylistStatus in a field and in private SharedPreferences, so the static helpers can read it
 * from any context. The static currentPlaylist is the hand-off point: LOAD and EXPAND replace it,
 * EXPAND reads it as input and SAVE writes it out.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282833_PlaylistManager extends IntentService {

	// Simple one-playlist cache, shared with the other components.
	private static volatile Playlist currentPlaylist;

	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it, so setStatus must run before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader or expander doing the current work is kept so that onDestroy and onStartCommand,
	 * which run on another thread, can cancel it; volatile lets them see the new reference.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Once a CANCEL sets it, it stays true for this service instance, so LOAD and EXPAND intents
	 * handled later by the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when no STATUS key exists yet; stored values come
	 * from status.name(), so valueOf maps them back to the enum.
	 */
	static PlaylistStatus getStatus (ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282833.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			ret = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return ret;
	}

	static boolean isExpanding (ContextWrapper context) {
		// shorthand
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading (ContextWrapper context) {
		// shorthand; expanding counts as loading
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving (ContextWrapper context) {
		// shorthand; expanding counts as saving
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio282833_PlaylistManager() {
		super("Audio282833_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the read neither failed nor was cancelled and the data is new
	 * enough. A loader that is cancelled or failed without throwing leaves the status at whatever
	 * the caller set, and the method returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long updatedAge = timestamp - loader.timestamp;
					// A maxAge of zero or less turns the age check off. Example: maxAge 86400000
					// and a loader timestamp 25 hours old give updatedAge 90000000, which is
					// greater, so the result is STALE and null. A timestamp in the future
					// (negative age) also counts as stale.
					if (maxAge > 0L && (updatedAge < 0L || updatedAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. A successful write broadcasts PLAYLIST_SAVED with the filename and returns early,
	 * so the error tail runs only for bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				if (false) {
					throw (IOException) null;
				}
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent onPlaylistSaved = new Intent();
				onPlaylistSaved.setAction("com.weltavik.sdfasfawetqads.Audio282833.PlaylistManager.broadcast.PLAYLIST_SAVED");
				onPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				onPlaylistSaved.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(onPlaylistSaved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus called from other components sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = this.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282833.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status is always attached; the filename and playlist id are attached only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent onPlaylistError = new Intent();
		onPlaylistError.setAction("com.weltavik.sdfasfawetqads.Audio282833.PlaylistManager.broadcast.ERROR");
		onPlaylistError.addCategory(Intent.CATEGORY_DEFAULT);
		onPlaylistError.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			onPlaylistError.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
		if (playlist_id != null)
			onPlaylistError.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		sendBroadcast(onPlaylistError);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Nothing to do
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// A running save is left to finish; any other loader work is cancelled.
			if (loader != null && (loader.isReading() || loader.isWriting()))
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		// The expander is cancelled even while a save is running, unlike the loader above.
		if (expander != null && (expander.isExpanding() || expander.isBuilding()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.weltavik.sdfasfawetqads.Audio282833.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Load a plain playlist from disk.
				final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// When the extra is missing the default age limit is 86400000 ms, which is 24
				// hours.
				final long maxAge = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after the read. A CANCEL that arrives during loading
					// therefore yields CANCELLED_LOADING even if a playlist came back, and
					// currentPlaylist is left unchanged.
					if (!this.cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())
					) {
						if (playlist != null) {
							if (playlist != null) {
								// Note: this does not send a PLAYLIST_EXPANDED
								// event..

								Intent pLoaded = new Intent();
								pLoaded.setAction("com.weltavik.sdfasfawetqads.Audio282833.PlaylistManager.broadcast.PLAYLIST_LOADED");
								pLoaded.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;
								pLoaded.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(pLoaded);
							}
						} else {
							// The status sent here is the one loadPlaylist left, such as STALE or
							// NOT_FOUND, or still LOADING if the loader failed without throwing.
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction("com.weltavik.sdfasfawetqads.Audio282833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoaded.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoaded.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistNotLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching the
					// disk.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.weltavik.sdfasfawetqads.Audio282833.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the current playlist with the track data from the
				// given string-array resources into a new Playlist object.
				Playlist pl = currentPlaylist;

				Playlist result = null;
				boolean saveAfterExpanding = false;
				// Both start empty so the error broadcasts below have defined values when no
				// playlist is loaded.
				String playlist_id = "";
				String filename = "";

				if (pl != null) {
					playlist_id = pl.id;

					// ids of string-array resources
					final int filesResourceId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
					// A missing filename extra is null, and !"".equals(null) is true, so saving
					// can still be requested; savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// The source playlist's metadata is copied onto the expander before
							// expand, so the built playlist keeps the author, version, description
							// and source.
							expander = new Playlist.PlaylistExpander(pl.id, pl.name);

							if (expander != null) {
								final String[] files = res.getStringArray(filesResourceId);
								final String[] titles = res.getStringArray(titlesResourceId);
								final String[] descriptions = res.getStringArray(descriptionsResourceId);
								final String[] trackTypes = res.getStringArray(trackTypesResourceId);

								expander.author = pl.author;
								expander.version = pl.version;
								expander.description = pl.description;
								expander.source = pl.source;

								// Expand this playlist into a *new* Playlist.
								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expansion is reported as
					// cancelled even if build returned a playlist.
					if (expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (result != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction("com.weltavik.sdfasfawetqads.Audio282833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is replaced before the optional save, so the
							// expanded playlist is what gets written.
							currentPlaylist = result;
							playlistExpanded.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", result.id);
							sendBroadcast(playlistExpanded);
						}
						// If this save fails, the status changes to ERROR_SAVING after EXPANDED
						// has already been broadcast.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.weltavik.sdfasfawetqads.Audio282833.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set here as well as inside savePlaylist. onDestroy checks it so that
				// it leaves a running save alone.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);

			} else if ("com.weltavik.sdfasfawetqads.Audio282833.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL reaches work that is
		// already running in onHandleIntent. The intent still goes on to super and is queued,
		// where onHandleIntent does nothing with it.
		if (intent != null && "com.weltavik.sdfasfawetqads.Audio282833.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null)
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			if (expander != null)
				expander.cancel();

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
