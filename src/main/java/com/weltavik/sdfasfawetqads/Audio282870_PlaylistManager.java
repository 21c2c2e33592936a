/*
 * Runs playlist loading, expansion and saving on the background queue that IntentService gives,
 * one intent at a time, and reports each result as a broadcast. The static currentPlaylist ties
 * the actions together. A successful LOAD sets it, EXPAND reads it and replaces it, and SAVE
 * writes it out, so EXPAND and SAVE need an earlier LOAD or a setCurrentPlaylist call. Each status
 * change is also written to shared preferences, so the static checkers can read it from any
 * context. CANCEL is acted on in onStartCommand, on the main thread, by setting flags that the
 * worker thread checks after its work.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio282870_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the last updateStatus call. It is volatile because onStartCommand and onDestroy read
	 * it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Both loadPlaylist and savePlaylist replace this field, so cancellation and onDestroy act on
	 * whichever store was created last.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives any one service instance and is shared by all actions and callers.
	 */
	private static volatile Playlist currentPlaylist;
	
	// Accessors:
	
	static Playlist getCurrentPlaylist(){
	   return currentPlaylist;
	}
	 
	static void setCurrentPlaylist(Playlist playlist) {
	  currentPlaylist = playlist;
	}
	
	// Status checkers:
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one updateStatus writes to, or the checkers would
		// always see UNKNOWN.
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING makes both isLoading and isSaving true, since an expansion can end in
		// savePlaylist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio282870_PlaylistManager() {
		super("Audio282870_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent carries no action, so nothing is done.
		if (intent == null) return;
		
		final String action = intent.getAction();

		if ("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.action.LOAD".equals(action)) {
			
			updateStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
			// Max age defaults to 24 hours:
			final long maxAgeMillisecs = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*3600*1000);
			
			// A missing or empty filename fails at once, without touching storage.
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	
				// Checked only after loadPlaylist returns, because a CANCEL can arrive from
				// onStartCommand while the load blocks this thread.
				if (cancelled || (playlistStore  != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent datIntent = new Intent();
					datIntent.setAction("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					datIntent.addCategory(Intent.CATEGORY_DEFAULT);
					datIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
					datIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(datIntent);					
				} else {
					
					if (playlist != null) {
						// Broadcast it:
						Intent datIntent = new Intent();
						datIntent.setAction("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.PLAYLIST_LOADED");
						datIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers that
						// call getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						datIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(datIntent);					
					}
				}
			}
			
		} else if ("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.action.EXPAND".equals(action)) {

			updateStatus(PlaylistStatus.EXPANDING);

			// Works on whatever playlist the last LOAD or EXPAND left behind.
			Playlist initialPlaylist = getCurrentPlaylist();
			if (initialPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist finalPlaylist = null;

			// The id is kept so that error broadcasts can name the playlist even when no expanded
			// playlist results.
			String originalPlaylistId = initialPlaylist.id;
			
			// A missing extra leaves the id at 0, which is not a valid resource id, so the
			// getStringArray calls below would throw.
			final int titlesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final int filesResId = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
			final String destinationFileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
			// A save happens only when the flag is true and the filename is not empty.
			final boolean saveAfterExpanding = !"".equals(destinationFileName) && 
											   intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, initialPlaylist.id);
				return;
			} else if (initialPlaylist != null) {
				
				Resources resources = this.getResources();
				if (resources != null) {
					
					// The expander is stored in the field before it runs, so onStartCommand can
					// cancel it while expand is in progress.
					playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// These fields are copied over so the expanded playlist keeps the original
						// metadata.
						playlistExpander.author = initialPlaylist.author;
						playlistExpander.url = initialPlaylist.url;
						playlistExpander.artwork = initialPlaylist.artwork;
	
						finalPlaylist = playlistExpander.expand(
								files,
								titles,
								descriptions,
								trackTypes)
									.getPlaylist();
					}
				}
			}

			// A cancel takes priority over a null result, so a cancelled expansion is reported as
			// CANCELLED_EXPANDING, not as an error.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else if (finalPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			} else {
				updateStatus(PlaylistStatus.EXPANDED);
				if (finalPlaylist != null) {
					
					Intent datIntent = new Intent();
					datIntent.setAction("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					datIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(finalPlaylist);
					datIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", finalPlaylist.id);
					sendBroadcast(datIntent);					
				}
				
				// The save runs inside the same intent, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(finalPlaylist, destinationFileName);
				}
			}
			
		} else if ("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.action.SAVE".equals(action)) {

			updateStatus(PlaylistStatus.SAVING);

			// If no playlist has been loaded, this is null, and savePlaylist reports ERROR_SAVING.
			Playlist playlistToSave = getCurrentPlaylist();
			
			final String destinationFileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");

			savePlaylist(playlistToSave, destinationFileName);
			
		} else if ("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as updateStatus
	 * returns.
	 */
	private void updateStatus(PlaylistStatus statusIn) {
		status = statusIn;
		// ...and save it:
		SharedPreferences settings = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager", MODE_PRIVATE);
		if (settings!= null) {
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", statusIn.name());
				prefsEditor.commit();
			}
		}
	}
	
	// Returns null if the playlist is missing, stale or could not be loaded.
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlistRet = null;

		// Cache this store:
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			try {
				
				// The time is taken before the load, so the time the load takes does not count
				// toward the playlist's age.
				final long loadTimeMillisecs = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				// A cancelled load leaves status as it is, a failed one sets ERROR_LOADING, and both
				// return null.
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					if (!playlistStore.isCancelled()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					
				} else {
					// For example, with a load time of 100,000,000 and a timestamp of 20,000,000,
					// the age is 80,000,000, which is within the 86,400,000 default, so the result
					// is FRESH. A timestamp of 10,000,000 gives 90,000,000, which is STALE. A
					// timestamp later than the load time gives a negative age, which is also
					// STALE.
					final long plAge = loadTimeMillisecs - playlistStore.timestamp;
					// A zero or negative max age turns off the age check.
					if (maxAgeMillisecs <= 0) {
						playlistRet = playlistStore.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						if (plAge >= 0 && plAge <= maxAgeMillisecs) {
							playlistRet = playlistStore.getPlaylist(this);
							updateStatus(PlaylistStatus.FRESH);
						} else {
							updateStatus(PlaylistStatus.STALE);
						}
					}
				}
				
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlistRet;
	}

	private void savePlaylist(Playlist playlistToSave, String destinationFileName) {
		
		if (playlistToSave != null) {
			if (destinationFileName == null || "".equals(destinationFileName)) {
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(destinationFileName, null);
			} else {
				updateStatus(PlaylistStatus.SAVING);

				// Cache this store.
				playlistStore = new Playlist.PlaylistLoader(playlistToSave);
				
				if (playlistStore != null) {

					try {
						playlistStore.save(this, destinationFileName);
						updateStatus(PlaylistStatus.SAVED);

						// Broadcast it:
						Intent datIntent = new Intent();
						datIntent.setAction("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.PLAYLIST_SAVED");
						datIntent.addCategory(Intent.CATEGORY_DEFAULT);
						datIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", destinationFileName);
						sendBroadcast(datIntent);
						
					} catch (IOException e) {
						e.printStackTrace();
						updateStatus(PlaylistStatus.ERROR_SAVING);
						broadcastError(destinationFileName, null);
					}
				} else {
					return;
				}
			}
		} else {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destinationFileName, null);
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent datIntent = new Intent();
		datIntent.setAction("com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.broadcast.ERROR");
		datIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status field is sent, so callers set the status before they call this
		// method.
		datIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			datIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			datIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(datIntent);
	}

	/**
	 * Handles a cancel request at once instead of queuing it: marks the service as cancelled, stops any running load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, while onHandleIntent only
		// reaches intents in queue order. Handling CANCEL here lets it interrupt work that is
		// already running. The CANCEL intent is still queued by super, where onHandleIntent
		// ignores it.
		if (intent != null && "com.weltavik.sdfasfawetqads.Audio282870.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish. Running or pending loads and expansions
		// are cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if(playlistStore.isRunning() || playlistStore.isPending()) {
				playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if(playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
}
