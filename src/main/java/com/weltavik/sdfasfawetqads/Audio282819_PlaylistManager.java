/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the active playlist in a static field that the rest of the package reads and sets.
 * Each step records a PlaylistStatus both in an instance field and in private shared preferences,
 * so other components can poll progress through the static helpers. Results go out as broadcasts
 * that carry filename, playlist id or status extras. A cancel request is seen in onStartCommand on
 * the main thread, where it flags the running loader or expander; the handler checks those flags
 * after the work returns.
 */
package com.weltavik.sdfasfawetqads;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio282819_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; volatile because the worker thread writes
	 * it while other threads read it. It is replaced only by a successful load or expand.
	 */
	private static volatile Playlist currentPlaylist = null;
	/**
	 * Held in fields rather than locals so that onDestroy and onStartCommand on the main thread
	 * can reach the worker in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared in this class, so it also stops any later
	 * expand handled by the same instance.
	 */
	private volatile boolean cancelled;

	public Audio282819_PlaylistManager() {
		super("Audio282819_PlaylistManager");
	}
	
	static void setCurrentPlaylist( Playlist list) {
		currentPlaylist = list;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status written by setStatus and falls back to UNKNOWN when no value is
	 * stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences currentPlaylistPrefs = ctx.getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282819.PlaylistManager", MODE_PRIVATE);
		if (currentPlaylistPrefs != null && currentPlaylistPrefs.contains("STATUS")) {
			return PlaylistStatus.valueOf(currentPlaylistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as both loading and saving, so during an expand both isLoading and
		// isSaving return true.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds a write, so its cancel mode is left untouched and only a
		// load gets flagged.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isStarted() || loader.isRunning()))
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if (expander != null && ( expander.isStarted() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.weltavik.sdfasfawetqads.Audio282819.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String loadFile = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
				// default maximum age: one day
				final long maxAge = intent.getLongExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);
				Playlist list = null;
				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (loadFile != null && !"".equals(loadFile)) {
					list = loadPlaylist(loadFile, maxAge);
					
					// Cancellation is checked before the result, so a list already read is dropped
					// and CANCELLED_LOADING is reported instead.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFile, null);
						
					} else if (list != null) {
						if (list != null) {
							final Intent completeIntent = new Intent();
							completeIntent.setAction("com.weltavik.sdfasfawetqads.Audio282819.PlaylistManager.broadcast.PLAYLIST_LOADED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Status stays FRESH, as set by loadPlaylist.
							currentPlaylist = list;
							
							completeIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", loadFile);
							sendBroadcast(completeIntent);
						}
					} else {
						// A null list here leaves the status set by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed; that
						// status goes out with the broadcast.
						final Intent completeIntent = new Intent();
						completeIntent.setAction("com.weltavik.sdfasfawetqads.Audio282819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
						completeIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
						completeIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", loadFile);
						sendBroadcast(completeIntent);
					}					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFile, null);
				}
				
			} else if ("com.weltavik.sdfasfawetqads.Audio282819.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist list = currentPlaylist;
				
				if (list != null) {
					int filesid=0, namesid=0, descid=0, typesid=0;
					// Each id defaults to 0 when the extra is absent and must name a string-array
					// resource for getStringArray below.
					filesid = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", 0);
					namesid = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", 0);
					descid = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesid = intent.getIntExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFileName = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME");
					// A null filename passes this empty check, so the save is attempted and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(saveFileName)) && intent.getBooleanExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
						
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						return;
					
					} else if (list != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(list.id, list.source);
							if (expander != null) {
								final String files[] = res.getStringArray(filesid);
								final String names[] = res.getStringArray(namesid);
								final String descs[] = res.getStringArray(descid);
								final String types[] = res.getStringArray(typesid);
								expander.updatedAt = list.updatedAt;
								expander.name = list.name;
								expander.description = list.description;
								// The expander is given the four resource arrays plus the current
								// list's timestamp, name and description, and the chained expand
								// call yields the new playlist.
								expanded = expander.expand(files, names, descs, types).expand();
							}
						}
					}
	
					// Checked before the result so a cancel during expansion wins over a playlist
					// that was still produced.
					if (expander != null &&  expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);
						
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent completeIntent = new Intent();
							completeIntent.setAction("com.weltavik.sdfasfawetqads.Audio282819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							completeIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(completeIntent);
						}
						if (saveAfterExpanding) {
							// The save runs in the same request, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expanded, saveFileName);
						}
					} else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, list.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
				}
			} else if ("com.weltavik.sdfasfawetqads.Audio282819.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);				
				// Saves whatever playlist is current; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME"));
			}
			// the cancel action is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.weltavik.sdfasfawetqads.Audio282819.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist list, String saveFilePath) {
		if (list == null || saveFilePath == null || "".equals(saveFilePath)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(saveFilePath, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy, seeing status SAVING, leaves this write alone.
			loader = new Playlist.PlaylistLoader(list);
			if (loader != null) {
				try {
					loader.write(Audio282819_PlaylistManager.this, saveFilePath);
					setStatus(PlaylistStatus.SAVED);
		    		final Intent completeIntent = new Intent();
		    		completeIntent.setAction("com.weltavik.sdfasfawetqads.Audio282819.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    		completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		completeIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", saveFilePath);
		    		sendBroadcast(completeIntent);
				} catch (IOException e) {
					e.printStackTrace();
			    	setStatus(PlaylistStatus.ERROR_SAVING);
			    	broadcastError(saveFilePath, null);
				}
			}
			
		}
	}

	/**
	 * Returns null unless the file opened and is fresh enough. Example: maxAge 86,400,000 and a
	 * timestamp two days old gives age 172,800,000, which exceeds maxAge, so the status is STALE
	 * and nothing is read. A timestamp in the future (negative age) is also stale, and a maxAge of
	 * 0 or less turns the check off.
	 */
	private Playlist loadPlaylist(String loadFile, long maxAge) {
		Playlist list = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open so the time spent opening does not add to the measured age.
				final long now = System.currentTimeMillis();
				loader.open(Audio282819_PlaylistManager.this, loadFile);
				// If the loader was cancelled or failed while opening, null is returned and the
				// status stays as the caller left it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (now - loader.timestamp);
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						list = loader.read(Audio282819_PlaylistManager.this);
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
	    return list;
	}

	private void setStatus( PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences currentPlaylistPrefs = getSharedPreferences("com.weltavik.sdfasfawetqads.Audio282819.PlaylistManager", MODE_PRIVATE);
		if (currentPlaylistPrefs != null) {
			final SharedPreferences.Editor prefsEditor = currentPlaylistPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}

    private void broadcastError(final String loadFile, final String expandId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.weltavik.sdfasfawetqads.Audio282819.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before broadcasting.
		errorIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS", status.name());
		if (loadFile != null)
			errorIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", loadFile);
		if (expandId != null)
			errorIntent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID", expandId);
		sendBroadcast(errorIntent);
    }
}
