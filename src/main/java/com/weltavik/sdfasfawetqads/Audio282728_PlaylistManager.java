/*
 * Runs play list load, save and expand requests as an IntentService, one queued intent at a time
 * on its worker thread, and reports each outcome by broadcast. The loaded or expanded play list is
 * kept in a static field that other classes in the package read and replace through static
 * accessors. The current PlaylistStatus is mirrored into private shared preferences, so static
 * helpers can query it from any context without a service instance. A cancel intent is caught in
 * onStartCommand, before it is queued, to flag cancellation and signal the active loader or
 * expander; onDestroy does the same for work that is still running.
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

public class Audio282728_PlaylistManager extends IntentService {
	//Actions that the service accepts
	private static final String ACTION_LOAD = "com.weltavik.sdfasfawetqads.Audio282728.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.weltavik.sdfasfawetqads.Audio282728.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.weltavik.sdfasfawetqads.Audio282728.PlaylistManager.action.EXPAND";
	
	// Broadcasts
	private static final String BROADCAST_ERROR = "com.weltavik.sdfasfawetqads.Audio282728.PlaylistManager.broadcast.ERROR";
	/**
	 * Sent after a successful load with EXTRA_FILENAME; the NOT_LOADED variant also carries
	 * EXTRA_STATUS so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.weltavik.sdfasfawetqads.Audio282728.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.weltavik.sdfasfawetqads.Audio282728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.weltavik.sdfasfawetqads.Audio282728.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.weltavik.sdfasfawetqads.Audio282728.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        
        //Extras 
	private static final String EXTRA_FILENAME = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME";
	
	/**<p>
	 * <code>"FILES_RES_ID"</code><br/>In Extras, for ACTION_EXPAND, the ID of the
	 * string array resource holding the file names used to fill in the
	 * expanded play list.
	 * </p>
	 */
	private static final String EXTRA_FILES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID";
	
	/**<p>
	 * <code>"TITLES_RES_ID"</code><br/>In Extras, for ACTION_EXPAND, the ID of the
	 * string array resource holding the titles used to fill in the
	 * expanded play list.
	 * </p>
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID";
	
	/**<p>
	 * <code>"DESCRIPTIONS_RES_ID"</code><br/>In Extras, for ACTION_EXPAND, the ID of the
	 * string array resource holding the descriptions used to fill in the
	 * expanded play list.
	 * </p>
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**<p>
	 * <code>"TRACK_TYPES_RES_ID"</code><br/>In Extras, for ACTION_EXPAND, the ID of the
	 * string array resource holding the track types used to fill in the
	 * expanded play list.
	 * </p>
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        
        /**
         * <p>
         * <code>"PLAYLIST_ID"</code><br/>In Extras of BROADCAST_PLAYLIST_EXPANDED
         * and BROADCAST_ERROR, the ID of the play list
         * </p>
         */
        private static final String EXTRA_PLAYLIST_ID = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.PLAYLIST_ID";
	
	/**<p>
	 * <code>"SAVE_AFTER_EXPANDING"</code><br/>In Extras, optional for ACTION_EXPAND, whether
	 * the expanded play list is saved to {@link #EXTRA_FILENAME}. It is ignored when
	 * the file name is empty.
	 * </p>
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * <p>
	 * <code>"MAX_AGE_MILLISECS"</code><br/>In Extras, the maximum age a play list can be before it is no longer used
	 * </p>
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * <p>
	 * <code>"EXTRA_STATUS"</code><br/>In Extras, the name of the current status
	 * </p>
	 */
	private static final String EXTRA_STATUS = "com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS";
        
	//Key in shared preferences for the status
	private static final String STATUS = "STATUS";
	
	/**
	 * Also serves as the name of the shared preferences file that setStatus writes and getStatus
	 * reads.
	 */
	private static final String APP_NAME = "com.weltavik.sdfasfawetqads.Audio282728.PlaylistManager";
	
	/**
	 * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; savePlaylist also replaces it, so a cancel reaches a save in progress as
	 * well.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static so the play list outlives any one service instance and can be read through
	 * getCurrentPlaylist after the service stops.
	 */
	private static volatile Playlist currentPlaylist;
	
	//Current status; setStatus also stores it in shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio282728_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super(Audio282728_PlaylistManager.class.getSimpleName());
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it reflects the last setStatus
	 * call of any service instance; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return ret;			
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
		// a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Includes the status at the time of the error so receivers know which operation failed; file
	 * name and play list ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(intent);
	}
	
	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale or missing, or on
	 * an I/O error; only the fresh case reads and returns a play list. In the cancel and failure
	 * cases the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist ret = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the age check ignores the time spent loading.
				long current_time = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					//Nothing to load if the loader was cancelled or stopped
					return ret;
				
				long max_age;
				
				max_age = (current_time - loader.timestamp);
				// A maxAgeMillisecs of zero or less turns the age check off. Example: with the
				// default 86400000 and a file stamped 90000000 ms ago, 90000000 > 86400000, so the
				// status becomes STALE and null is returned; a timestamp in the future gives a
				// negative age and is stale too.
				if (maxAgeMillisecs > 0 && (max_age < 0 || max_age > maxAgeMillisecs))
					//Either the file has timed out or it is somehow out of sight
					//in the future, therefore this File needs to be replaced
					setStatus(PlaylistStatus.STALE);
				else
				{
					ret = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}
	
	/**
	 * Needs a non-null play list and a non-empty file name; otherwise, or if save throws, the
	 * status ends as ERROR_SAVING and an error broadcast is sent. On success it ends as SAVED and
	 * BROADCAST_PLAYLIST_SAVED carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ret_val = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					ret_val = true;

					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					ret_val = false;
				}
			}				
		}
		else
			ret_val = false;
		
		if (!ret_val) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		if (intent != null) {			
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can interrupt work the
			// worker thread is doing now; the intent is still passed on to super and reaches
			// onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(action)) {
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
		
	@Override
	public void onDestroy() {	
		// Cancel a loader that is still busy, unless a play list is being saved
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		
		// Cancel an expander that is still busy
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	
	private static final String ACTION_CANCEL = "com.weltavik.sdfasfawetqads.Audio282728.PlaylistManager.action.CANCEL";
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		// Each branch leaves a final status in shared preferences and sends exactly one broadcast
		// describing the outcome, except a successful expand with saving, which sends the expand
		// broadcast followed by the save result.
		if (intent != null) {
			action = intent.getAction();		
			
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// one day by default
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {					
					playlist = loadPlaylist(filename, max_age);					
				
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even when a play list was read; the current play list is only replaced when
					// no cancel was seen.
					if (!this.cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled()))
					{
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast_intent = new Intent();
								broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast_intent.putExtra(EXTRA_FILENAME, filename);						
								sendBroadcast(broadcast_intent);
							}
						}
						else {						
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here was set by loadPlaylist, or is still LOADING if the
							// loader failed without an exception.
							broadcast_intent.putExtra(EXTRA_STATUS, status.name());
							broadcast_intent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast_intent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {					
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever play list is current, which may be null; savePlaylist then
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_EXPAND.equals(action)) {					
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String source_id = playlist.id;
					// All four resource IDs default to 0 when absent, so the caller must supply
					// every one for getStringArray to resolve.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean save_after_expanding = false;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty file name suppresses the flag; a null file name still reads
					// it, and savePlaylist then reports ERROR_SAVING after expanding.
					if (!"".equals(filename))
						save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					// A cancel that arrived before expanding began stops here without building an
					// expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									String[] files = resources.getStringArray(files_res_id);
									String[] titles = resources.getStringArray(titles_res_id);
									String[] descriptions = resources.getStringArray(descriptions_res_id);
									String[] track_types = resources.getStringArray(track_types_res_id);
									
									// The expander gets the source play list's id and name through
									// its constructor and its other metadata here, so the expanded
									// play list keeps the same identity.
									expander.description = playlist.description;
									expander.version = playlist.version;
									expander.source = playlist.source;
									expander.createdAt = playlist.createdAt;
									expanded = expander.expand(files, titles, descriptions, track_types).toPlaylist();
								}
								else
									expanded = null;
							}
							else
								expanded = null;
						}
					}
					
					// Checked after expand returns, so a cancel during expansion discards the
					// result even if one was produced; the error reports the source play list ID.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source_id);
					}
					else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							if (expanded != null) {
								Intent broadcast_intent = new Intent();
								broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded play list replaces the current one before any save,
								// so a later ACTION_SAVE also writes the expanded version.
								currentPlaylist = expanded;
								broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								sendBroadcast(broadcast_intent);
							}
							
							if (save_after_expanding)
								savePlaylist(expanded, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, source_id);
						}
					}
				}
				else {
					// No play list was loaded, so there is nothing to expand and no ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand
			}
		}
	}
}
