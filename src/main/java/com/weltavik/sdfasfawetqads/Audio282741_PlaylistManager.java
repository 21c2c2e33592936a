/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast. Each step is also written as a PlaylistStatus name to
 * private SharedPreferences, so the static readers can query progress from any context, even when
 * the service is not running. The static currentPlaylist links the actions: a successful LOAD or
 * EXPAND replaces it, while EXPAND and SAVE read it, so EXPAND needs a prior LOAD or
 * setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand, which signals the
 * loader and expander that the worker thread is using.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282741_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus and is sent in broadcasts. It is volatile because
	 * onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives service instances and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;

	/**
	 * Holds the most recent load or save helper, so the main thread can cancel the operation the
	 * worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing in this class clears the flag, so after a CANCEL every later LOAD or EXPAND handled
	 * by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * This and the neighbouring checks read the persisted value, not the field, so a status such
	 * as LOADING stays visible until the next setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no STATUS key has been written yet; the stored string always comes
		// from a name() call in setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = contextWrapper.getSharedPreferences(
                "com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager",
				MODE_PRIVATE);

		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString(
						"STATUS",
                        PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio282741_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio282741_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL takes effect here, before queuing, so it does not wait behind the intent being
		// handled. The intent is still passed to super, so onHandleIntent later receives it and
		// ignores it.
		if (intent != null) {
            final String intentAction = intent.getAction();
			if ("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.action.CANCEL".equals(intentAction)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
                stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        // A save in progress is left to finish; only a load or save that started under another
        // status is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
            }
        }
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist = null;
		String[] titles      = null;
		String[] descriptions= null;

		if (intent != null) {
            final String action = intent.getAction();

			if ("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is one day (24 × 60 × 60 × 1000); loadPlaylist treats
                // 0 or a negative value as "no age limit".
                final long maxAge = intent.getLongExtra(
                                            "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS",
						                    86400000L);

				// When the filename is null, broadcastError leaves out the FILENAME extra; when it
				// is empty, the empty string is sent.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else {
					newPlaylist = loadPlaylist(playlistFilename, maxAge);

					// are we cancelled?
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (newPlaylist != null){
						if (newPlaylist != null) {
                            final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast, so receivers calling
							// getCurrentPlaylist see the new one; the status stays FRESH.
							currentPlaylist = newPlaylist;
							intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", playlistFilename);
							sendBroadcast(intentBroadcast);
						}
					}
					else {
						// Playlist could not be loaded or it's stale
						final Intent intentBroadcast = new Intent();
						intentBroadcast.setAction("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND. It is
						// still LOADING when the loader reported hasFailed without throwing.
						intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
						intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", playlistFilename);
						sendBroadcast(intentBroadcast);
					}
				}
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The local copy keeps the expansion on one playlist even if setCurrentPlaylist
				// runs meanwhile.
				final Playlist thePlaylist = currentPlaylist;

				if (thePlaylist != null) {
					newPlaylist = null;
                    final String playlistId = thePlaylist.id;
                    // The four array IDs default to 0, which is not a valid resource ID, so
                    // callers must supply all of them.
                    final int titlesResourceId  = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResourceId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int filesResourceId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int trackTypesResourceId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveToFilename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false. With the
                    // flag set, savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveToFilename)
                            && intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.id);
						return;
					}
					else if (thePlaylist != null) {
                        final Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
									thePlaylist.id, thePlaylist.name);

							if (expander != null) {
								String[] tracks = resources.getStringArray(filesResourceId);
								titles       = resources.getStringArray(titlesResourceId);
								descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // Copies the source metadata so the expanded playlist keeps it.
                                expander.description = thePlaylist.description;
                                expander.category = thePlaylist.category;
                                expander.author = thePlaylist.author;
                                expander.version = thePlaylist.version;

								newPlaylist = expander
										.expand(tracks, titles,
												descriptions, trackTypes).build();
							}
						}
					}

					// did we get cancelled?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						// With saveAfterExpanding set, savePlaylist runs next and moves the status
						// on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED is not the
						// final value.
						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
                            final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							intentBroadcast.putExtra(
									"com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);

							sendBroadcast(intentBroadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveToFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                final String saveToFilename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, saveToFilename);
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

        final SharedPreferences sp = getSharedPreferences(
                "com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager",
				MODE_PRIVATE);

		if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString("STATUS",
						status.name());
				// commit writes synchronously on the worker thread, so readStatus in another
				// component sees the new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this method. The
	 * FILENAME and PLAYLIST_ID extras are added only when non-null.
	 */
	private void broadcastError(final String filename, final String id) {
        final Intent intentBroadcast = new Intent();
		intentBroadcast.setAction("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.ERROR");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS",
				status.name());

		if (filename != null) {
			intentBroadcast.putExtra(
					"com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID",
					id);
		}
		sendBroadcast(intentBroadcast);
	}

	private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist player = null;
		// Replaces the shared loader field, so a CANCEL or onDestroy reaches this load.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
                // The time is taken before the load, so age is measured from the start. For
                // example, with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
                // which exceeds maxAge, so the playlist is STALE and null is returned.
                final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
					// A negative age means the timestamp is in the future, and that also counts as
					// stale.
					boolean tooOld = (maxAge > 0) && (age < 0 || age > maxAge);
					if (tooOld) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						player = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// The result is non-null only when the status is FRESH. When the load was cancelled or
		// failed without throwing, the status is left unchanged.
		return player;
	}

	private void savePlaylist(final Playlist thePlaylist, final String filename) {
		boolean ok = true;

		if (thePlaylist == null || filename == null || "".equals(filename)) {
			ok = false;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets CANCEL target the save, while onDestroy skips it because the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(thePlaylist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
                    final Intent intentBroadcast = new Intent();
					intentBroadcast.setAction("com.weltavik.sdfasfawetqads.Audio282741.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					intentBroadcast.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intentBroadcast);
				} catch (IOException e) {
                    e.printStackTrace();
					ok = false;
				}
			}
			else {
				return;
			}
		}

		// Invalid input and IOException both end here, with ERROR_SAVING and an error broadcast
		// naming the filename.
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
