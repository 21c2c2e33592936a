/*
 * Runs a single audio-list screen that shows a playlist built from resource arrays, with play,
 * pause, previous, next, seek, shuffle and repeat controls. Playback itself happens in
 * AudioService, which onStart binds and onStop unbinds together with AudioCacheService. The
 * service reports state, position, now-playing text and errors through broadcasts that
 * AudioServiceReceiver turns into seek bar, title and button updates. The playlist is either built
 * in onCreate or loaded and expanded by Audio282714_PlaylistManager, which hands the result over
 * through its static setLoadedPlaylist/getLoadedPlaylist slot and announces it to
 * PlaylistManagerReceiver. Shuffle and repeat modes are stored in shared preferences and copied
 * onto every list this screen or the service holds. Row context menus start track-info dialogs,
 * cache actions, sharing, or a permission chain that ends in SetRingtoneService.
 */
package com.weltavik.sdfasfawetqads;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every transport button, and also the adapter's
 * row-click and row-context-menu listener, so all row and button events arrive in the methods
 * below.
 */
public class Audio282714 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultVisible = true;
	/**
	 * Static, so one checker is shared by every instance of this screen and survives activity
	 * recreation.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from the activity_000_classes string array and not
		// from code.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	private int toolbarColor;
	
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * This is only a starting tint for the controls; applyTheme replaces it, and inactiveColor,
	 * from the toolbar theme or from a swatch colour.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop;
	 * serviceBinding marks a bindService call still in flight, so onStart does not bind twice
	 * while waiting.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean serviceBinding = false;
	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean reloadPending;
	/**
	 * These four flags decide which entries the row context menu offers, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Holds the visibility the blink runnable applies on its next tick; each tick flips it.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Captured in onCreate from the default display; -1 means no rotation was read.
	 */
	private int displayRotation = -1;
    
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service)
    	{
    		// The binder only holds a reference to the service, which is read through serviceRef;
    		// the cast assumes the service returns a ServiceBinder.
    		ServiceBinder binder = (ServiceBinder) service;
    		audioService = (AudioService) binder.serviceRef.get();
    		serviceBound = true;
    		updateSeekBar();
    		// A service paused on this list is shown by blinking the current time.
    		if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaybackActive()) {
    			startBlinking();
    		}
        	// If the service already holds a non-empty copy of this list, the activity adopts the
        	// service's instance so both share one current index and state. If the service holds
        	// nothing, it is given this activity's list instead, and resume playback is turned off
        	// in both cases.
        	if (playlist != null && audioService != null) {
        		Playlist plist = audioService.getPlaylist();
        		if (plist != null && plist.size() != 0) {
        			if (playlist.isSameList(plist)) {
        				playlist = plist;
        				audioService.startIndex = 0;
        				audioService.setResumePlayback(false);
        				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        				if (adapter != null) adapter.setPlaylist(plist);
        			}
        		} else {
        			audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
        		}
        		// A reload requested before the service was connected is carried out here, once
        		// the service exists to play it.
        		if (reloadPending) {
        			playTrackAt(0);
            		reloadPending = false;
        		}
        	}
        	updateModeIndicators();
        }
    	@Override
    	public void onServiceDisconnected(ComponentName arg0)
    	{
    		// Only the flag is cleared; the audioService reference stays set until onDestroy.
    		serviceBound = false;
    	}
    };
    
	private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The cache file is selected before anything else so that the refresh task below reads
			// records from that cache.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectCache("Audio282714_cache.dat");
			cacheState = cacheService;
			// owner is set before execute because doInBackground reads the playlist and both
			// services through it on a worker thread.
			cacheTask = new CacheRefreshTask();
			cacheTask.owner = Audio282714.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Clearing cacheState does not touch cacheService, which keeps its last reference.
			cacheState = null;
		}
	};
	
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick alternates the current-time label between visible and invisible; stopBlinking and
     * onStop make it visible again so it never stays hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) currentTimeView.setVisibility(View.VISIBLE);
				else currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = blinkOn ? false : true;
			}
		}
	});
    
    /**
     * Polls the service once a second while it plays and reschedules itself only while isPlaying
     * is true, so polling ends by itself after a pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
    	@Override
    	public void run() {
    		if (audioService != null) {
    			if (seekBar != null) {
	    			int pos = audioService.getCurrentPosition();
	    			if (pos != -1) {
	    				seekBar.setProgress(pos);
	    				setCurrentTime(TimeFormatter.format(pos));
	    	        } else {
	    	        	seekBar.setProgress(pos);
	    	        	setCurrentTime("0:00");
	    	        }
	    			if (audioService.isPlaying()) {
	    	        	seekBar.postDelayed(progressRunnable, 1000L);
	    	        }
    			}
    		}
    	}
    };
    
    /**
     * True while the track-info dialog (id 2) is on screen; saved across recreation so the dialog
     * can come back.
     */
    boolean infoDialogActive;
    private boolean retainingInstance;
    
    /**
     * The running metadata fetch; cleared by showTrackInfo, by cancelling the progress dialog, and
     * cancelled in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched; kept in saved state so the fetch can be resumed after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Compared with a live item's url by isNewHtml; volatile because it is written and read from
     * different threads, and persisted across recreation.
     */
    volatile String lastBad7Html;
    private CacheRefreshTask cacheTask;
    /**
     * Vertical scroll of the info dialog, read from the live view on save and reapplied after its
     * text is set.
     */
    int trackInfoScrollY;
    
    /**
     * Texts shown by the info dialog; showTrackInfo fills them, onPrepareDialog shows or hides one
     * section for each, and onSaveInstanceState keeps them.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getThemeColor.
     */
    int themeColor = -1;
    
    // Request codes for API 23 permission model
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    
    /**
     * Remembers a refresh animation asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshAnimating;
    private String statusText;
    /**
     * Decides whether the refresh menu item is kept; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    private CacheSession cacheState;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    @Override
    protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
    
    @Override
    protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio282714_activity_title);
	}
    
    /**
     * Gives "audio_event": "Audio" lowercased plus the "_event" suffix.
     */
    private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
    
    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
    }
    
    @Override
    protected boolean isDetailActivity()
	{
		return false;
	}
    
    @Override
    protected boolean isToolbarEnabled()
	{
		return true;
	}
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    }
    
    @Override
    protected void onPause()
	{
		super.onPause();
        // Saves the scroll row before leaving the screen so refreshList can return to it later.
        savePosition();
		retainingInstance = false;
	}
    
    /**
     * Every key written here is read back in onCreate, not in onRestoreInstanceState; the scroll
     * offset is taken from the live dialog view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", infoDialogActive);
		if (infoDialogActive && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Restoring happens in onCreate, so only the default behaviour runs here.
		super.onRestoreInstanceState(savedInstanceState);
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system write-settings page: the save goes on only if permission was
		// granted and a request was still pending; otherwise the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				// proceed with saving file
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					requestStorageAndSave(pendingRequestCode, pendingRequestType);
				}
			} else {
				// don't proceed with saving file
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	// Only an expandable playlist is refreshed on restart: EXPANDED makes it expand again, and
    	// SAVED reloads the saved file if it is at most 86400000 ms old, which is 24 × 60 × 60 ×
    	// 1000, one day.
    	if (playlistExpandable) {
    		AdManager.resume();
    		PlaylistStatus status = Audio282714_PlaylistManager.getStatus(this);
    		if (status == PlaylistStatus.EXPANDED) {
    			expandPlaylist();
    		} else if (status == PlaylistStatus.SAVED) {
    			loadPlaylist(86400000L);
    		}
    	}
    }
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// The fetch is cancelled and the fields dropped so no late result reaches a destroyed
    	// activity.
    	if (infoTask != null) {
    		infoTask.cancel(true);
    		infoTask = null;
    	}
    	pendingTrackItem = null;
    	audioService = null;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item always sits in the action bar with the share icon;
        // when off, the item is removed.
        if (shareMenuEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        } else menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable playlists; keeping the reference lets
        // start/stopRefreshAnimation drive it, and an animation asked for earlier is started now
        // that the item exists.
        if (refreshNeeded) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (refreshAnimating) startRefreshAnimation();
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        // Hands the inflated menu to the base activity's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
    	// Checks the submenu entry that matches the stored shuffle mode; any mode other than
    	// SEQUENTIAL checks "on".
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
        	SubMenu subMenu = shuffleItem.getSubMenu();
        	if (subMenu != null) {
        		int checked = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        		MenuItem item = subMenu.findItem(checked);
        		if (item != null) {
        			item.setChecked(true);
        		}
        	}
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
        	SubMenu subMenu = repeatItem.getSubMenu();
        	if (subMenu != null) {
        		int checked;
        		// Repeat modes map to their submenu entries; an unknown value checks "off".
        		switch(getRepeatMode())
        		{
        		case OFF:
        			checked = R.id.repeat_mode_off;
		    		break;
        		case ONE_TRACK:
        			checked = R.id.repeat_mode_single;
		    		break;
        		case ALL_TRACKS:
        			checked = R.id.repeat_mode_all;
		    		break;
        		default:
        			checked = R.id.repeat_mode_off;
        			break;
            	}
        		
        		MenuItem item = subMenu.findItem(checked);
        		if (item != null) {
        			item.setChecked(true);
        		}
        	}
        }
        return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
    	boolean quitActivity = false;
        // Shuffle items break and fall through to super. Repeat items set quitActivity, which
        // makes the method return true without calling super, but only when a playlist exists. The
        // other handled items return at once.
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
    		// This item only shows a message and never scrolls the list.
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	return true;
        case R.id.refresh:
        	savePosition();
        	expandPlaylist();
        	getAnalyticsEventName();
            getActivityTitleForAnalytics();
        	return true;
        case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
        case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		quitActivity = true;
        	}
            break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		quitActivity = true;
        	}
            break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		quitActivity = true;
        	}
            break;
        case R.id.stop:
        	if (audioService != null) {
        		// Commands go to the service as intents with its own action strings, not as direct
        		// calls.
        		Intent svc = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
        		startService(svc);
        	}
        	return true;
        case R.id.share:
        	// The share text is built in order. With a prepared service, "Song" playing from a web
        	// url U gives listening_to("Song") + " " + U, and the no_track text is never used.
        	// Without one, the text is describeTrack of the playlist's current item. If it is
        	// still empty, the app name is shared.
        	String title = "";
        	if (audioService != null && audioService.isPrepared()) {
            	String trackTitle = audioService.getNowPlayingText();
            	if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            		title = getString(R.string.listening_to, trackTitle);
            	}
            	AudioItem currentItem = audioService.getCurrentItem();
            	if (currentItem != null && currentItem.hasWebUrl()) {
    				if (title.length() > 0) title += " ";
    				title += currentItem.url;
            	}
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            	title = describeTrack(playlist.getCurrentItem());
            }
        	if (title.length() == 0) {
        		title = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
        	}
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);
    		return true;
        default:
        }
        return quitActivity || super.onOptionsItemSelected(item);
    }
    
    /**
     * Asks the playlist manager to load the saved JSON if it is no older than maxAge. The outcome
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
		
		// Start playlist loading service to load any saved playlist
        Intent svc = new Intent("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.action.LOAD", null, this, Audio282714_PlaylistManager.class);
		svc.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282714_playlist.json");
        svc.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(svc);
		
	}
    
    /**
     * A list built from the builder without tracks is placed in the manager's static slot before
     * the EXPAND intent starts. The intent carries the four resource array ids and asks for a save
     * after expanding. The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * stops it.
     */
    private void expandPlaylist() {
		
		// Tell PlaylistManager service to get tracks from resources
		Intent svc = new Intent("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282714_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// The same id string as the playlist built directly in onCreate.
		builder.id = "Audio282714/playlist_768761_703316_282714";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;				
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
        builder.activityClass = getClass().getName();
        Audio282714_PlaylistManager.setLoadedPlaylist(builder.build());
		svc.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282714_track_files);
		svc.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282714_track_titles);
		svc.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282714_track_descriptions);
		svc.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282714_track_types);
        svc.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282714_playlist.json");
        svc.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svc);
        startRefreshAnimation();
		
	}
    
    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row savePosition stored.
     */
    private void refreshList()
    {
            if (recyclerView != null) {
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282714));
                } else {
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(playlist);
                }

                SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
                if (preferences != null) {
                    int listIndex = preferences.getInt("listIndex", 0);
                    if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
                }
                // A pending reload starts track 0 only when the service is stopped, or paused on
                // another list; && binds tighter than ||, so a stopped service always restarts.
                if (reloadPending && playlist != null && audioService != null) {
					boolean same = playlist.isSameList(audioService.getPlaylist());
					
					if (audioService.isStopped() || audioService.isPaused() && !same) {
						playTrackAt(0);
					}
					reloadPending = false;
				}
            }
    }
    
    /**
     * The list goes through the manager's static slot, and only the file name travels in the
     * intent.
     */
    private void savePlaylist()
	{
    	Intent svc = new Intent("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.action.SAVE", null, this, Audio282714_PlaylistManager.class);
    	svc.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", "Audio282714_playlist.json");
    	Audio282714_PlaylistManager.setLoadedPlaylist(playlist);
		startService(svc);
	}
	
    /**
     * True only when a service reference exists and it holds this same list; seek bar, buttons,
     * prev/next and broadcast handling all depend on this check.
     */
    private boolean isPlaybackActive()
	{
    	return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}
    
    /**
     * Set the total time value.
     * @param time String with the formatted hh:mm:ss time.
     */
    private void setTotalTime(String time)
	{
    	if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

    /**
	 * Set the current time value.
	 * @param time String with the formatted hour:minute:second time.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
    
    private void setTrackTitle(String title)
	{
    	// statusText is stored even when the view is missing, because saved state and the Stopped
    	// and now-playing logic compare against it.
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView) findViewById(R.id.track_title);
    	}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
		
	}
    
    /**
     * For example, title "Song" with artist "A" and album "B" gives "Song (A, B)", followed by a
     * space and the URL for web tracks. An untitled track uses only its URL, and a null track uses
     * "". A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track)
	{
		String title = "";
		
		if (track != null) {
    		title = track.title;
    		// A track without a title is described by its url alone, with no artist, album or
    		// year.
    		if (title == null || title.length() <= 0) {
        		String url = track.url;
        		if (url != null && url.length() > 0) {
        			title = track.url;
        		}
        		else title = "";
        	} else {
    			boolean hasArtist = track.artist == null || track.artist.length() <= 0 ? false : true;
    			boolean hasAlbum = track.album == null || track.album.length() <= 0 ? false : true;
    			boolean hasYear = track.year == null || track.year.length() <= 0 ? false : true;
    			if (hasArtist || hasAlbum || hasYear) {
    				title += " (";
    				if (hasArtist) {
    					title += track.artist;
    					if (hasAlbum) title += ", " + track.album;
    					if (hasYear) title += ", " + track.year;
    				} else if (hasAlbum) {
    					title += track.album;
    					if (hasYear) title += ", " + track.year;
    				} else if (hasYear) {
    					title += track.year;
    				}
    				title += ")";
    			}
    			if (track.hasWebUrl()) {
					if (title.length() > 0) title += " ";
					title += track.url;
				}
            }
    	}
		
		return title.length() > 0 ? getString(R.string.listening_to, title) : ""; 
	}
    
    /**
     * Request code for the system write-settings page; separate from the permission request codes
     * 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    
    private boolean canWriteSettings()
	{
		boolean allowed;
		// From API 23 writing system settings needs a separate grant checked with
		// Settings.System.canWrite; below that, the manifest permission is enough.
		if (Build.VERSION.SDK_INT >= 23) {
			// check settings permission
			allowed = Settings.System.canWrite(this);
		} else {
			// manifest file permissions are enough
			allowed = true;
		}
		return allowed;
	}
    
    /**
     * Both buttons are given okListener, so that listener decides what to do from its which
     * argument; cancelling through back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
	{
    	new AlertDialog.Builder(this)
	    	.setMessage(message)
	    	.setPositiveButton(android.R.string.ok, okListener)
	    	.setNegativeButton(android.R.string.cancel, okListener)
	    	.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
    
    /**
     * Stores the request, then explains it in a dialog. OK opens the write-settings page for this
     * package, whose result reaches onActivityResult; any other button or a cancel drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType)
	{
		// save request details so we can resume saving file after
		// permission request is complete
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// open Write Settings settings page
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
			        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
					break;
				default:
					// cancel request
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel request
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
			
		});
	}
	
	/**
	 * Records the request, then takes one of three paths: a rationale dialog if the user refused
	 * before, a direct runtime request whose result reaches onRequestPermissionsResult with
	 * requestCode, or an immediate call when storage access is already granted. For example, (2,
	 * 5) with permission granted calls setAsRingtone(5, TYPE_NOTIFICATION).
	 */
	private void requestStorageAndSave(int requestCode, int requestType)
	{
		// save request details so we can resume saving file after
		// permission request is complete
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// user has previously denied request so try to explain why we need the permission
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// request permission from user
							ActivityCompat.requestPermissions(Audio282714.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						default:
							// cancel request
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel request
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
					
				});
			} else {
				//request permission from user
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// already have permission, so continue
			switch (requestCode)
			{
			case 1:
				setAsRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(requestType, RingtoneManager.TYPE_ALARM);
				break;
			}
			// clear request to avoid repeat later
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 map to ringtone, notification and alarm and act only when the first result
		// was granted; other codes go to super. The pending request is cleared whatever the
		// outcome.
		switch (requestCode)
	    {
	        case 1:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	            	setAsRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	            	setAsRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	            	setAsRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
    
    private String getTypeLabel(int ringtoneType)
	{
		String label;
		// Maps a RingtoneManager type to its label; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}
    
    /**
     * Sets the local current index, then takes the track from the adapter, so recyclerView must
     * already exist. Nothing is sent without a bound service or a track at that index. The service
     * gets the list and a PLAY intent with the index, and is bound with that same intent if not
     * bound yet.
     */
    private void playTrackAt(int index)
    {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        	audioService.setResumePlayback(false);
        	Intent svc = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
        	svc.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", index);
        	startService(svc);
            // Dropping the cached title view makes the next updateSeekBar write the new
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
				serviceBinding = true;
				bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
                
        playerType = PodcastPreferences.getPlayerType(this);
                
        // Binds with a START intent whose player type is 0; serviceBinding keeps a second onStart
        // from binding again before the connection arrives.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent svc = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
            bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
            
        }
        if (!cacheBound) {
            // bindService returns whether the bind was accepted, so a failed bind leaves
            // cacheBound false and is tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered once, only while its field is null, and onStop unregisters
        // it and nulls the field, so registrations stay paired with the start/stop cycle.
        if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
		
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
        
        if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
        if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Before the service connects this only disables the seek bar; onServiceConnected calls it
		// again with a live service.
		updateSeekBar();
    
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    	// An expandable list is written back through the manager unless a save is already running.
    	if (playlistExpandable) {
    		if (!Audio282714_PlaylistManager.isSaving(this)) {
    			savePlaylist();
    		}
    	}
        // The cache task is cancelled before unbinding because it reads owner.cacheService on its
        // worker thread.
        if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // A bind still in flight is unbound too, so a connection arriving after onStop does not
        // leave a binding behind.
        if(serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
  		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
  		
        if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
  		
        if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
  		
        // These views are looked up again on the next start; the time label is forced visible so a
        // stop in the middle of a blink does not leave it hidden.
        trackTitleView = null;
        seekBar = null;
        if (blinkController != null) {
            blinkController.stop();
            if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }
    
    /**
     * Inflates the control bar, wires every button to onClick, sets up the list, restores saved
     * fields, then chooses where the playlist comes from before setting up audio, ads and theming.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio282714_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	// -1 equals View.NO_ID, so the inflated root keeps whatever id its own layout gives
        	// it.
        	stub.setInflatedId(-1);
        	View inflated = stub.inflate();
        	if (inflated == null) {
        		stub.setVisibility(View.GONE);
        	}
        }
        
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		
        recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (themeColor == -1) {
    		themeColor = AppUtils.getThemeColor(this);
    	}
        
        // Restore instance state
        boolean resumed = false;
    	// resumed becomes true when the info dialog was showing or a metadata fetch was pending,
    	// and it changes the load request below.
    	if (savedInstanceState != null) {
    		infoDialogActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			resumed = infoDialogActive;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		if (pendingTrackItem != null) resumed = true;

    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
    		statusText = savedInstanceState.getString("StatusText");
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
    		
    		refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	
    	// If the manager is not already loading, an expandable list is loaded from file with a
    	// one-day limit, or with 0 when resuming the info dialog or a fetch. A plain list is built
    	// here from the four resource arrays and shown at once.
    	reloadPending = false;
        if (!Audio282714_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio282714_track_types, R.array.Audio282714_track_files);
        	if (playlistExpandable) {
        		refreshNeeded = true;
        		loadPlaylist(!infoDialogActive && !resumed ? 86400000L : 0L);
        	} else {
        		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        		builder.id = "Audio282714/playlist_768761_703316_282714";
        		Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio282714_track_files,
        				R.array.Audio282714_track_titles, R.array.Audio282714_track_descriptions,
        				R.array.Audio282714_track_types);
        		tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        		tracksBuilder.shuffleMode = getShuffleMode();
        		tracksBuilder.repeatMode = getRepeatMode();
        		tracksBuilder.activityClass = getClass().getName();
        		playlist = tracksBuilder.build();
        		refreshList();
        	}
		} else {
			// While the manager is loading, only a fresh start recomputes the flags, because saved
			// state already holds them; the refresh animation comes back if an expansion is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio282714_track_types, R.array.Audio282714_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio282714_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
        
        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // Get current display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        
        // -1 makes applyTheme take its colours from the toolbar theme attribute.
        applyTheme(-1);
    }
    
    /**
     * Inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset.
     */
    private View trackInfoView;
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Id 2 is the track-info dialog and id 3 the progress dialog shown while the info is
        // fetched; any way of closing dialog 2 clears infoDialogActive.
        switch (id)
        {
        case 2:
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            	.setCancelable(true).setView(trackInfoView)
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
            	{
					@Override
					public void onClick(DialogInterface d, int which)
					{
						infoDialogActive = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
            	{
					@Override
					public void onCancel(DialogInterface d)
					{
						infoDialogActive = false;
					} }).create();
        	break;
        case 3:
            dialog = new ProgressDialog(this);
    		((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
    		((ProgressDialog)dialog).setIndeterminate(true);
    		// Cancelling cancels the fetch and removes dialog 3, so the next showDialog(3) builds
    		// it again and onPrepareDialog starts a new fetch.
    		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface d)
				{
					// Cancel track info task and clear pending item
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
            });
        	break;
        default:
    		dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch(id)
		{
		case 2:
	        // Artist, album, year, shoutcast and description each have a heading, a rule and a
	        // text; all three are shown when the value is non-empty and set to GONE otherwise.
	        if (infoDialogActive && trackInfoView != null) {
		    	// Show track metadata
		    	TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		    	if (titleText != null) {
		    		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		    			titleText.setText(trackInfoTitle);
		    		} else {
		    			// An empty title still fills the title line, with the track_has_no_title
		    			// text.
		    			titleText.setText(getString(R.string.track_has_no_title));
		    		}
		    	}
		    	
		    	View headerView = trackInfoView.findViewById(R.id.artist_heading);
		    	View ruleView = trackInfoView.findViewById(R.id.artist_line);
		    	TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		    	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    		if (headerView != null) {
		    			headerView.setVisibility(View.VISIBLE);
		    		}
		    		if (ruleView != null) {
		    			ruleView.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null) {
		    			textView.setText(trackInfoArtist);
		    			textView.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (headerView != null) {
		    			headerView.setVisibility(View.GONE);
		    		}
		    		if (ruleView != null) {
		    			ruleView.setVisibility(View.GONE);
		    		}
		    		if (textView != null) {
		    			textView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	headerView = trackInfoView.findViewById(R.id.album_heading);
		    	ruleView = trackInfoView.findViewById(R.id.album_line);
		    	textView = (TextView) trackInfoView.findViewById(R.id.album_text);
		    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    		if (headerView != null) {
		    			headerView.setVisibility(View.VISIBLE);
		    		}
		    		if (ruleView != null) {
		    			ruleView.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null) {
		    			textView.setText(trackInfoAlbum);
		    			textView.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (headerView != null) {
		    			headerView.setVisibility(View.GONE);
		    		}
		    		if (ruleView != null) {
		    			ruleView.setVisibility(View.GONE);
		    		}
		    		if (textView != null) {
		    			textView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	headerView = trackInfoView.findViewById(R.id.year_heading);
		    	ruleView = trackInfoView.findViewById(R.id.year_line);
		    	textView = (TextView) trackInfoView.findViewById(R.id.year_text);
		    	if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    		if (headerView != null) {
		    			headerView.setVisibility(View.VISIBLE);
		    		}
		    		if (ruleView != null) {
		    			ruleView.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null) {
		    			textView.setText(trackInfoYear);
		    			textView.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (headerView != null) {
		    			headerView.setVisibility(View.GONE);
		    		}
		    		if (ruleView != null) {
		    			ruleView.setVisibility(View.GONE);
		    		}
		    		if (textView != null) {
		    			textView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
		    	textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    		if (headerView != null) {
		    			headerView.setVisibility(View.VISIBLE);
		    		}
		    		if (ruleView != null) {
		    			ruleView.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null) {
		    			textView.setText(trackInfoShoutcast);
		    			textView.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (headerView != null) {
		    			headerView.setVisibility(View.GONE);
		    		}
		    		if (ruleView != null) {
		    			ruleView.setVisibility(View.GONE);
		    		}
		    		if (textView != null) {
		    			textView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    	headerView = trackInfoView.findViewById(R.id.description_heading);
		    	ruleView = trackInfoView.findViewById(R.id.description_line);
		    	textView = (TextView) trackInfoView.findViewById(R.id.description_text);
		    	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    		if (headerView != null) {
		    			headerView.setVisibility(View.VISIBLE);
		    		}
		    		if (ruleView != null) {
		    			ruleView.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null) {
		    			textView.setText(trackInfoDescription);
		    			textView.setVisibility(View.VISIBLE);
		    			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		    			if (scrollView != null) {
		    				// The scroll is posted so it runs after the description text has been
		    				// laid out; otherwise the saved offset could exceed the content
		    				// height.
		    				scrollView.post(new Runnable() {
		    					@Override
		    					public void run() {
		    						scrollView.scrollTo(0, trackInfoScrollY);
		    					}
		    				});
		    			}
		    		}
		    	} else {
		    		if (headerView != null) {
		    			headerView.setVisibility(View.GONE);
		    		}
		    		if (ruleView != null) {
		    			ruleView.setVisibility(View.GONE);
		    		}
		    		if (textView != null) {
		    			textView.setVisibility(View.GONE);
		    		}
		    	}
	        }
			break;
		case 3:
	        // Preparing dialog 3 is what starts the fetch: live items use MetadataTask, asset
	        // items AssetInfoTask on a file descriptor, and other items RemoteInfoTask on the url.
	        // Every path ends in showTrackInfo.
	        final AudioItem trackItem = pendingTrackItem;
	        if (trackItem != null) {
        		if (trackItem.type.isLive()) {
					// A live item is fetched again only when its url differs from lastBad7Html;
					// otherwise the dialog shows empty metadata.
					if (isNewHtml(trackItem.url)) {
						pendingTrackItem = trackItem;
		                // Fetch track metadata in background
	        			MetadataTask task = new MetadataTask(new TrackInfoFetchListener(this, trackItem));
	        			infoTask = task;
	        			task.execute(trackItem.url);
					} else {
						// No new metadata
						showTrackInfo(trackItem, TrackInfo2.empty());
					}
				} else {
					pendingTrackItem = trackItem;
			    	Callback onComplete = new Callback() {
		                public void onFinish(Object result) {
		                	new TrackInfoLoadedListener(Audio282714.this, trackItem).onTrackInfo((TrackInfo) result);
		                } };
	                if (trackItem.isAsset()) {
			        	// Asset file track item
			        	AssetInfoTask task = new AssetInfoTask(onComplete);
	                	infoTask = task;
	                	try {
		        			// Asset paths are relative to the playlist folder when it has one:
		        			// folder "music" with url "a.mp3" opens "music/a.mp3".
		        			String fromPath = trackItem.url;
	        				String folder = playlist != null ? playlist.folder : null;
		            		if (folder != null && !"".equals(folder)) {
		            			fromPath =  folder + "/" + fromPath;
		            		}
	        				AssetFileDescriptor srcFd = getAssets().openFd(fromPath);
	        				task.execute(srcFd);
	        			} catch (IOException ex) {
	        				// If the asset cannot be opened, the task is dropped and empty info is
	        				// shown, posted so the dialog change happens outside this prepare
	        				// callback.
	        				ex.printStackTrace();
	        				infoTask = null;
	        		        pendingTrackItem = null;
	        				if (handler != null) {
	        		            handler.post(new Runnable() {
	        		                @Override
	        		                public void run() {
	        		                	showTrackInfo(trackItem, TrackInfo2.empty());
	        		                }
	        		            });
	        		        }
	        			}
			        } else {
		                // Stream track item
		                RemoteInfoTask task = new RemoteInfoTask(onComplete);
		                infoTask = task;
		                task.execute(trackItem.url);
		            }
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed, posted to run after this callback returns.
				if (handler != null) {
		            handler.post(new Runnable() {
		                @Override
		                public void run() {
		                	removeDialog(3);
		                }
		            });
		        }
			}
			break;
		}
	}

	@Override
	protected void onUserLeaveHint()
    {
    }
	
	/**
	 * With a refresh item present the action view is expanded now; otherwise the flag is set so
	 * onCreateOptionsMenu starts it, and the flag is also kept in saved state.
	 */
	private void startRefreshAnimation()
	{
		// Save animation state in case it needs to be restarted
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		} else {
			refreshAnimating = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}
	
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int theme)
	{
		// -1 means no swatch colour was found and the control bar keeps its background; the theme
		// value is then passed to applyTheme, where -1 means derive colours from the toolbar
		// theme.
		if (swatchColor != -1) {
	    	toolbarColor = swatchColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) ll.setBackgroundColor(toolbarColor);
		}
		
		applyTheme(theme);
	}
	
	@Override
	protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onClick(View v)
    {
    	if (v != null) {
    		int id = v.getId();
    		// Play gives the service this list and the local current index, or 0 without a list,
    		// so playback starts where the list points.
    		if (id == R.id.play) {
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.startIndex = 0;
                	Intent svc = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
                	int index = playlist != null ? playlist.getCurrentIndex() : 0;
                	svc.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", index);
                	svc.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
                	startService(svc);
                	getAnalyticsEventName();
                	getActivityTitleForAnalytics();
                }
    		} else if (id == R.id.pause) {
    			if (audioService != null) {
    				Intent svc = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                	startService(svc);
    			}
    		} else if (id == R.id.stop) {
    			if (audioService != null) {
    				Intent svc = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                	startService(svc);
    			}
    		} else if (id == R.id.prev) {
        		// Prev and next go through the service only when it plays this list; otherwise
        		// they move the local index and redraw the rows, or report that there is no
        		// playlist.
        		if (isPlaybackActive()) {
            		Intent svc = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                	startService(svc);
            	} else {
            		if (playlist != null) {
            			playlist.previous();
            			RecyclerView.Adapter adapterList = recyclerView.getAdapter();
				        if (adapterList != null) {
	            			adapterList.notifyDataSetChanged();
				        }
            		} else {
            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            	}
    		} else if (id == R.id.next) {
    			if (isPlaybackActive()) {
            		Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                	startService(svc);
            	} else {
            		if (playlist != null) {
            			playlist.advance(Playlist.AdvanceReason.MANUAL);
            			RecyclerView.Adapter adapterList = recyclerView.getAdapter();
				        if (adapterList != null) {
	            			adapterList.notifyDataSetChanged();
				        }
            		} else {
            			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            		}
            	}
    		} else if (id == R.id.indicator_shuffle) {
    			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a message for the new
    			// state.
    			Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                	String modeMsg = getString(R.string.audio_shuffle_is_on);
                	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, modeMsg);
                } else {
                	String modeMsg = getString(R.string.audio_shuffle_is_off);
                	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, modeMsg);
                }
    		} else if (id == R.id.indicator_repeat) {
    			String modeMsg = "";
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap.
                switch (getRepeatMode())
                {
                case OFF:
                	modeMsg = getString(R.string.repeating_current_song);
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, modeMsg);
                    break;
                case ONE_TRACK:
                	modeMsg = getString(R.string.repeating_all_songs);
                	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, modeMsg);
                    break;
                case ALL_TRACKS:
                	modeMsg = getString(R.string.repeat_is_off);
                	setRepeatMode(Playlist.RepeatMode.OFF, modeMsg);
                    break;
                default:
                	break;
                }
    		}
    	}
    }
    
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0) {
	    	playTrackAt(position);
	        getAnalyticsEventName();
	        getActivityTitleForAnalytics();
	    }
	}
	
	/**
	 * The group id of each entry names the action and the item id carries the row position, which
	 * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
    		AudioItem item = playlist.getItem(position);
        	if (item != null) {
        		menu.setHeaderTitle(item.title);
            	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        	} else {
            	menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        	// The ringtone entry also needs telephony; notification and alarm need only their own
        	// flags.
        	if (ringtoneEnabled && hasTelephony()) {
            	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        	if (notificationEnabled) {
            	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
        	if (alarmEnabled) {
            	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
            	menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
    {
    	// The item id is the row position set in onCreateItemContextMenu; -1 goes to super.
    	int position = menuItem.getItemId();

    	if (position != -1) {
    		switch (menuItem.getGroupId())
            {
				case 1:
					if (ringtoneEnabled) {
						// Setting a sound first needs write-settings access, then storage access;
						// requestStorageAndSave also handles the already-granted case, so both
						// branches end in setAsRingtone.
						if (canWriteSettings()) {
							// already has permission, so just save right away
							requestStorageAndSave(1, position);
						} else {
							// need to request permission
							requestWriteSettingsPermission(1, position);
						}
					}
					return true;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							// already has permission, so just save right away
							requestStorageAndSave(2, position);
						} else {
							// need to request permission
							requestWriteSettingsPermission(2, position);
						}
					}
					return true;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							// already has permission, so just save right away
							requestStorageAndSave(3, position);
						} else {
							// need to request permission
							requestWriteSettingsPermission(3, position);
						}
					}
					return true;
				case 4:
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								// Shares the same text describeTrack builds for the options-menu
								// share, falling back to the app name.
								String title = describeTrack(item);
								if (title.length() == 0) {
					        		title = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
					        	}
								sendIntent = new Intent(Intent.ACTION_SEND);
				                sendIntent.setType("text/plain");
				                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
							} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

		                if (sendIntent != null) {
				            startActivity(sendIntent);
				        }
					}
					return true;
    		case 6:
            	if (playlist != null) {
                	AudioItem item = playlist.getItem(position);
                	if (item != null) {
                		item.type.isLive();
                		pendingTrackItem = item;
                		// Showing dialog 3 leads to onPrepareDialog, which starts the fetch for
                		// pendingTrackItem.
                		showDialog(3);
                	}
                }
            	return true;
    		// Groups 11 and 12 queue a download of a cacheable, non-live track, with and without
    		// autoplay, through the bound cache service or a DOWNLOAD intent when it is not bound.
    		case 11:
            	if (playlist != null) {
                	AudioItem item = playlist.getItem(position);
                	if (item != null && item.isCacheable() && !item.type.isLive()) {
            			if (cacheService != null) {
            				cacheService.startDownload(item.url, false, true);
            			} else {
            				Intent svc = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            				svc.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item.url);
            				svc.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
            				startService(svc);
            			}
            		    getAnalyticsEventName();
            		    getActivityTitleForAnalytics();
                	}
                }
            	return true;
    		case 12:
            	if (playlist != null) {
                	AudioItem item = playlist.getItem(position);
                	if (item != null && item.isCacheable() && !item.type.isLive()) {
            			if (cacheService != null) {
            				cacheService.startDownload(item.url, false, false);
            			} else {
            				Intent svc = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            				svc.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item.url);
            				svc.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
            				startService(svc);
            			}
                	}
                }
            	return true;
    		case 13:
            	// Cancelling needs the bound cache service; there is no intent fallback for it.
            	if (playlist != null && cacheService != null) {
                	AudioItem item = playlist.getItem(position);
                	if (item != null) {
                		cacheService.cancelDownload(item.url);
                	}
                }
            	return true;
    		case 14:
    		case 15:
            	playTrackAt(position);
            	getAnalyticsEventName();
                getActivityTitleForAnalytics();
            	return true;
    		case 16:
            	if (audioService != null && playlist != null) {
            		// Pause and stop act only when the row is the current track of the list the
            		// service is playing.
            		if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startIndex = 0;
                    	audioService.setResumePlayback(false);
                    	Intent svc = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                    	startService(svc);
    				}
            	}
            	return true;
    		case 17:
            	if (audioService != null && playlist != null) {
            		if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                        audioService.startIndex = 0;
                    	audioService.setResumePlayback(false);
                    	Intent svc = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                    	startService(svc);
    				}
            	}
            	return true;
    		case 18:
            	// Rewinds the service when the row is the track it plays, and sets the stored
            	// progress to 0 through the cache service; the rows are redrawn only if one of
            	// these happened.
            	if (audioService != null && playlist != null) {
            		boolean update = false;
            		if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
                		audioService.startIndex = 0;
                    	audioService.setResumePlayback(false);
                    	audioService.seekTo(0);
        				if (cacheService != null) {
        					cacheService.setProgress(playlist.getTrackId(position), 0);
        				}
        				update = true;
    				} else if (cacheService != null) {
    					cacheService.setProgress(playlist.getTrackId(position), 0);
    					update = true;
    				}
        			if (update) {
            			RecyclerView.Adapter adapterList = recyclerView.getAdapter();
				        if (adapterList != null) {
	            			adapterList.notifyDataSetChanged();
				        }
        			}
            	}
            	return true;
    		case 19:
            	if (playlist != null) {
                	AudioItem item = playlist.getItem(position);
                	if (item != null) {
                		// Deletion goes through the bound service, or through a DELETE intent when
                		// it is not bound.
                		if (cacheService != null) {
                			cacheService.deleteCachedFile(item.url);
                		} else {
                			Intent svc = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                			svc.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", item.url);
                			startService(svc);
                		}
                	}
                }
            	return true;
            }
    	}
    	return super.onContextItemSelected(menuItem);
    }
    
    // Handle broadcast messages from Audio service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	
        	String action = intent.getAction();
        	
            // Every broadcast is ignored unless the service plays this list, so playback from
            // another list does not disturb this screen.
            if (isPlaybackActive()) {
        		if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action)) {
        			
            		String state = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
            		intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
        			
    	    		switch (AudioService.PlaybackState.valueOf(state))
    	            {
    	            // Preparing shows the new title and the pause button and sets the progress to
    	            // 0; Playing restarts seek bar updates; Paused starts the time blink; Stopped
    	            // resets the bar and clears the title unless it already shows the no_track
    	            // text.
    	            case Preparing:
    	        		if (audioService != null) {
    	        			setTrackTitle(audioService.getNowPlayingText());
    	        		}
    	            	updatePlayPauseButtons(true);
    	            	stopBlinking();
		        		if (seekBar != null) {
		        			seekBar.setProgress(0);
	        	        }
	        			setCurrentTime("0:00");
    	                break;
    	            case Stopped:
    	            	resetSeekBar();
	    	        	updatePlayPauseButtons(false);
	    	        	stopBlinking();
    	                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        	setTrackTitle("");
                        }
    	                break;
    	            case Playing:
    	        		updateSeekBar();
    	            	updatePlayPauseButtons(true);
    	            	stopBlinking();
    	                break;
    	            case Paused:
    	            	updatePlayPauseButtons(false);
    	            	startBlinking();
    	                break;
    	            default:
    	            	break;
    	            }
    	    		// The rows are redrawn after every state change so their play indicators
    	    		// follow the service.
    	    		RecyclerView.Adapter adapterList = recyclerView.getAdapter();
			        if (adapterList != null) {
            			adapterList.notifyDataSetChanged();
			        }
    	    	} else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action)) {
    	    		if (seekBar != null) {
    	    			int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
	                	seekBar.setProgress(position);
	                	setCurrentTime(TimeFormatter.format(position));
    	    		}
    	    	} else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    				String nowPlaying = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");
    		    	// Empty text becomes the no_track string. While the service is stopped, other
    		    	// text is blanked if the title already shows something other than no_track.
    		    	if (nowPlaying == null || nowPlaying.length() == 0) {
    		    		nowPlaying = getString(R.string.no_track);
    		    	} else {
    		    		if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
    		    			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
    		    				nowPlaying = "";
    		    			}
        				}
    		    	}
    		    	setTrackTitle(nowPlaying);
    	    	} else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action)) {
    	    		
    	    	} else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action)) {
    				// An error message replaces the title; a broadcast without one changes
    				// nothing.
    				String message = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");
    				if (message != null) {
    					setTrackTitle(message);
    				}
    			}
        	}
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
			
	        if ("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    	} else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action)) {
			}
    	}
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    	}
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	        if ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update is true only when a service exists and either holds no list or holds the
                // same list as the one about to be replaced; && binds tighter than ||.
                boolean update = true;
                if (audioService == null
                		|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    update = false;
                }
                // The stored modes are read before the list is replaced and then applied to it, so
                // preferences take priority over the modes saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist p = Audio282714_PlaylistManager.getLoadedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
		            // The loaded list is written back through the manager with the modes just
		            // applied.
		            savePlaylist();
		            if (update) {
		            	audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                	}
		            updateSeekBar();
		            // A service paused on this list makes the time blink again, as on service
		            // connection.
		            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
		            	startBlinking();
    				}
		        }
        	} else if ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	                // Same handover as a load, without the save, because the expand request
	                // already asked for one; the refresh animation stops whether or not a list
	                // arrived.
	                boolean update = true;
	                if (audioService == null
	                		|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
	                    update = false;
	                }
	                Playlist.RepeatMode repeatMode = getRepeatMode();
	                Playlist.ShuffleMode shuffleMode = getShuffleMode();
	                Playlist p = Audio282714_PlaylistManager.getLoadedPlaylist();
					if (p != null) {
						playlist = p;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						refreshList();
						updateModeIndicators();
						if (update) {
							audioService.setPlaylist(playlist);
                    		audioService.startIndex = 0;
						}
					}
					stopRefreshAnimation();
	        	} else if ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	          	  	
	        } else if ("com.weltavik.sdfasfawetqads.Audio282714.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status name is turned back into a PlaylistStatus; only ERROR_EXPANDING
					// is acted on, by stopping the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_EXPANDING:
		            	stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
            }
    	}
    }
    
    // Hand a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newList)
    {
    	if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                Playlist.checkConsistency();
                // When the service holds a different list from this one, nothing is handed over.
                // Otherwise the service's playing track is found in the new list, by its index
                // when that still names the same item, else by item, else by url, and becomes the
                // new current index.
                if (!currentList.matches(playlist)) {
                    if (!currentList.isSameList(newList)) {
                    	return;
                    }
                	int trackIndex = currentList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(currentList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newList.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUrl(currentTrack.url);
                            }
                        } else {
                        	trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied onto the new list before the list is
                // handed over.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
    	}
    }
    
    private boolean isNewHtml(String url) {
		// True for any non-null url that differs from lastBad7Html; while that field is null,
		// every non-null url counts as new.
		return url != null && !url.equals(lastBad7Html);
	}

	private boolean isCachedFileAvailable(String url)
	{
		// Needs a bound cache service, a non-empty url and a file that exists at the cache path
		// for that url.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	void showTrackInfo(final AudioItem trackItem, final TrackInfo2 info) {
		
		// Task and pending item are cleared at once, but the dialog work is posted so it runs on
		// the handler's thread even when a background task calls this.
		infoTask = null;
        this.pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                	// Close progress dialog
                	removeDialog(3);
                	// With metadata, the title gains the current song after a blank line, e.g.
                	// "Song" and "Live set" give "Song", two line separators, then "Live set". The
                	// shoutcast text lists online state, listeners, peak, maximum and bitrate on
                	// separate lines.
                	if (info != null && info != TrackInfo2.empty()) {
		                // Prepare track info dialog
                		String separator = System.getProperty("line.separator");
                		if (info.getCurrentSong().length() > 0) {
		                	trackInfoTitle = trackItem.title + separator + separator + info.getCurrentSong();
		                } else {
		                	trackInfoTitle = trackItem.title;
		                }
		                // Prepare shoutcast metadata
		                String status = info.online != 0
		                ? getString(R.string.metadata_status_online)
		                : getString(R.string.metadata_status_offline);
		                status += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
		                status += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
		                status += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
		                status += separator + getString(R.string.metadata_bitrate, info.bitrate);
		                trackInfoShoutcast = status;
			        } else {
			        	trackInfoTitle = trackItem.title;
			        	trackInfoShoutcast = "";
			        }
                	// Artist, album and year are cleared on every call, so values from an earlier
                	// track do not show; the description comes from the item.
                	trackInfoArtist = "";
                	trackInfoAlbum = "";
                	trackInfoYear = "";
			        trackInfoDescription = trackItem.description;
					
					trackInfoScrollY = 0;
					
			        // Show dialog
			        infoDialogActive = true;
			        // Showing dialog 2 goes through onPrepareDialog, which shows the fields set
			        // above.
			        showDialog(2);
			        isNewHtml(trackItem.url);
		        } });
        }
		
	}
	
	/**
	 * Checks the cache records against the files on disk and the service's playback: downloaded
	 * flags without a file are cleared, queued items may start, and row states follow the track
	 * being played. It returns whether the list needs a redraw.
	 */
	final class CacheRefreshTask extends AsyncTask
	{

		Audio282714 owner;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] params) 
		{
			boolean listViewNeedsUpdate = false;
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
	    	if (playlist != null && owner.cacheService != null) {
		    	boolean removeOld = CacheSettings.isCachingEnabled();
				boolean updateQueued = CacheSettings.isAutoDownloadEnabled();
	        	if (audioService != null) {
		        	boolean isCurrent = playlist.isSameList(audioService.getPlaylist());
		        	// When the service plays another list, the comparison uses a placeholder item,
		        	// and isCurrent keeps every row from being treated as current.
		        	AudioItem currentTrack = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
		        	int count = playlist.size();
			    	for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String trackUrl = item.url;
							boolean isCurrentTrack = item.isSameTrack(currentTrack);
							if (owner.cacheService.isCached(trackUrl)) {
								CacheItem cacheItem = owner.cacheService.getItem(trackUrl);
								// A downloaded flag survives only when caching is enabled and the
								// file exists: with caching off, every downloaded record is
								// cleared, even if its file is present.
								if (cacheItem.downloaded && !(removeOld && owner.isCachedFileAvailable(trackUrl))) {
									owner.cacheService.setDownloaded(trackUrl, false);
									listViewNeedsUpdate = true;
								}
								CacheItem.CacheState cacheStatus = cacheItem.state;
								// With auto-download on, queued cacheable non-live tracks start
								// downloading; a track left PLAYING or STREAMING that is no longer
								// current is set to STOPPED.
								if (updateQueued && cacheStatus == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLive()) {
										owner.cacheService.startDownload(item.url, false, false);
									}
								} else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentTrack)) {
									owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
									listViewNeedsUpdate = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED when paused.
							if (isCurrent && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
										listViewNeedsUpdate = true;
									} else {
										owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
										listViewNeedsUpdate = true;
									}
								} else if (audioService.isPaused()) {
									owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
									listViewNeedsUpdate = true;
								}
							}
						}
					}
	        	} else {
	        		// Without a service, only the downloaded-flag check runs.
	        		int count = playlist.size();
	        		for (int i = 0; i < count && !isCancelled(); i++) {
	        			AudioItem item = playlist.getItem(i);
						if (item != null) {
							String trackUrl = item.url;
							if (owner.cacheService.isCached(trackUrl) && owner.cacheService.getItem(trackUrl).downloaded
									&& !(removeOld && owner.isCachedFileAvailable(trackUrl))) {
								owner.cacheService.setDownloaded(trackUrl, false);
								listViewNeedsUpdate = true;
							}
						}
	        		}
	        	}
	    	}
			return new Boolean(listViewNeedsUpdate);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean needsUpdate = (Boolean) result;
			// Redraws only when the task was not cancelled and something changed; recyclerView is
			// read from owner because this runs after doInBackground, on the thread that created
			// the task.
			if (!isCancelled() && needsUpdate && owner.recyclerView != null) {
	    		RecyclerView.Adapter adapterList = owner.recyclerView.getAdapter();
		        if (adapterList != null) {
        			adapterList.notifyDataSetChanged();
		        }
			}
		}
	}
	
	private void updateSeekBar() {

        // The seek bar is looked up on every call because onStop sets the field to null; it stays
        // disabled unless the service plays this list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
			if(audioService == null || !isPlaybackActive()) {
				
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				int duration = 0;
	        	// Before the track is prepared only the progress is set to 0; the duration,
	        	// position and total time are read once it is prepared, and polling starts only
	        	// while it plays.
	        	if (audioService.isPrepared()) {
					duration = audioService.getDuration();
					seekBar.setMax(duration);
			        // The title is filled from the service only after the cached view was dropped,
			        // as playTrackAt does.
			        if (trackTitleView == null) {
			        	setTrackTitle(audioService.getNowPlayingText());
			        }
			        int position = audioService.getCurrentPosition();
			        if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
			        } else {
			        	seekBar.setProgress(0);
			        	setCurrentTime("0:00");
			        }
			        duration = audioService.getDuration();
			        if (duration != -1) {
			        	setTotalTime(TimeFormatter.format(duration));
			        } else {
			        	setTotalTime("0:00");
			        }
			        
		        	if (audioService.isPlaying()) {
	        			seekBar.postDelayed(progressRunnable, 1000L);
		        	}
	        	} else {
	        		seekBar.setProgress(0);
	        	}
	        	
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			        @Override
			        public void onProgressChanged(SeekBar tv, int progress, boolean user) {
		        	    // Only drags by the user seek, and only while this list is playing; the
		        	    // time label follows the drag either way.
		        	    if (user) {
		        	    	// Only do this when progress is changed by user dragging the slider
			        	    if (audioService != null) {
			        	    	if (isPlaybackActive()) {
			        	    		audioService.seekTo(progress);
			        	    	}
			        	    	setCurrentTime(TimeFormatter.format(progress));
			        	    }
		        	    }
		        	}

		        	@Override
		        	public void onStartTrackingTouch(SeekBar bar) {}

		        	@Override
		        	public void onStopTrackingTouch(SeekBar bar) {}
				});
				
				// Runs only on the enabled branch, so a disabled seek bar leaves the play and
				// pause buttons as they were.
				updatePlayPauseButtons(audioService.isPlaying());
			}
        }
	}
	
	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	private void startBlinking()
	{
		if (blinkController != null) {
			blinkController.start();
		}
	}
	
	private void stopBlinking()
	{
		// Does nothing until the time view has been found; after stopping, the label is made
		// visible so it does not stay hidden.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of play and pause is visible: pause only while playing this list, play
		// otherwise.
		boolean isCurrentTrack = isPlaying && isPlaybackActive();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentTrack) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentTrack) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
    
    private void savePosition()
    {
    	if (layoutManager != null) {
	        // Stores the first fully visible row, or 0 when none is, plus the list's player state
	        // and current index; commit writes the values before returning.
	        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (position == -1) position = 0;
	
	        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	        if (preferences != null) {
	            SharedPreferences.Editor preferencesEditor = preferences.edit();
	            if (preferencesEditor != null) {
	                preferencesEditor.putInt("listIndex", position);
	                if (playlist != null) {
	                	preferencesEditor.putString("playerState", playlist.playerState.name());
	                    preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
	                }
	                preferencesEditor.commit();
	            }
	        }
    	}
    }
    
    private Playlist.RepeatMode getRepeatMode()
    {
    	Playlist.RepeatMode repeatMode = null;
    	// The stored preference wins, with OFF as its default; the playlist, service and OFF
    	// fallback applies only if getSharedPreferences returned null, since valueOf never returns
    	// null.
    	SharedPreferences preferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
        	repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
        	if (playlist != null) {
        		repeatMode = playlist.repeatMode;
        	} else if (audioService != null) {
        		repeatMode = audioService.getRepeatMode();
        	} else {
        		repeatMode = Playlist.RepeatMode.OFF;
        	}
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode getShuffleMode()
    {
    	Playlist.ShuffleMode shuffleMode = null;
    	// Same rule as getRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
    	SharedPreferences preferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
        	shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
        	if (playlist != null) {
        		shuffleMode = playlist.shuffleMode;
        	} else if (audioService != null) {
        		shuffleMode = audioService.getShuffleMode();
        	} else {
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }
        return shuffleMode;
    }
    
    private void setRepeatMode(Playlist.RepeatMode mode, String modeMsg)
	{
		// The mode is applied to the service and the local list, shown on the indicator and stored
		// under the key getRepeatMode reads; menu calls pass null, so they show no message.
		if (audioService != null) {
        	audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
    	SharedPreferences preferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (modeMsg != null && modeMsg.length() > 0) {
			showToast(modeMsg);
		}
	}
    
    private void setShuffleMode(Playlist.ShuffleMode mode, String modeMsg)
	{
		// Turning shuffle on reshuffles the local list at once.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist plist = audioService != null ? audioService.getPlaylist() : null;
		if (plist != null) {
			plist.shuffleMode = mode;
			// The service's list is reshuffled only when hasSameOrder reports an order different
			// from the local list, or when there is no local list.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !plist.hasSameOrder(playlist) : true)) {
				plist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
    	SharedPreferences preferences = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (modeMsg != null && modeMsg.length() > 0) {
        	showToast(modeMsg);
        }
	}
    
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
	    	// One Toast is reused, so quick mode changes replace its text instead of queueing
	    	// several messages.
	    	if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (toast != null) {
	    		toast.setText(msg);
	    		toast.show();
	    	}
    	}
    }
    
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorButton != null) {
			switch (shuffleMode)
			{
			// On keeps the current icon tinted with the control colour; off, and any other value,
			// resets the icon and uses the inactive colour.
			case SHUFFLE: // on
				indicatorButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL: // off
			default:
				indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
    
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorImage != null) {
			switch (repeatMode)
			{
			// OFF and any unknown value use the plain repeat icon in the inactive colour,
			// ONE_TRACK the repeat-one icon, and ALL_TRACKS the plain icon that ends up tinted
			// with controlColor.
			case OFF:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicatorImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
					
			}
		}
	}
	
	private void applyTheme(int color)
    {
    	// -1 takes the control colour from the toolbar theme when that attribute is set, otherwise
    	// the current controlColor stays. Any other value is used as the control colour itself.
    	if (color == -1) {
    		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    		if (toolbarTheme != 0) {
    			controlColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    		}
    	} else {
    		controlColor = color;
    	}
    	// The inactive colour starts equal to the control colour and is derived from it when the
    	// toolbar theme attribute is present.
    	inactiveColor = controlColor;
    	int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    	if (toolbarTheme != 0) {
    		inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
    	}
    	
    	ImageView view = (ImageView) findViewById(R.id.play);
    	if (view != null) {
    		view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	view = (ImageView) findViewById(R.id.pause);
    	if (view != null) {
    		view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	TextView tv = (TextView) findViewById(R.id.track_title);
    	if (tv != null) {
    		tv.setTextColor(controlColor);
    	}
    	tv = (TextView) findViewById(R.id.time_current);
    	if (tv != null) {
    		tv.setTextColor(controlColor);
    	}
    	
    	view = (ImageView) findViewById(R.id.prev);
    	if (view != null) {
    		view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	view = (ImageView) findViewById(R.id.next);
    	if (view != null) {
    		view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	// Both indicators start in the inactive colour here; updateModeIndicators tints the active
    	// ones again.
    	view = (ImageView) findViewById(R.id.indicator_shuffle);
    	if (view != null) {
    		view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	view = (ImageView) findViewById(R.id.indicator_repeat);
    	if (view != null) {
    		view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    	}
    	
    	tv = (TextView) findViewById(R.id.time_total);
    	if (tv != null) {
    		tv.setTextColor(controlColor);
    	}
    	
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	private boolean hasTelephony()
    {
    	// A missing TelephonyManager counts as telephony; otherwise any phone type other than
    	// PHONE_TYPE_NONE does.
    	boolean supportsTelephony = false;
    	TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	if (telMgr == null) {
        	supportsTelephony = true;
        }
    	else if (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        	supportsTelephony = true;
        }
        return supportsTelephony;
    }
	
	private void setAsRingtone(int position, int ringtoneType)
	{
		// Needs mounted external storage, a playlist and a valid position. Live streams are
		// refused with a message, and a ringtone also needs telephony. The item, folder and type
		// go to SetRingtoneService, which reports back through the RINGTONE_SET or ERROR
		// broadcast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLive()) {
						String typeLabel = getTypeLabel(ringtoneType);
						String errorMsg = getString(R.string.unable_to_set_live_stream, typeLabel);
						Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
    			} else {
    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeLabel = getTypeLabel(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage, typeLabel);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set only while the framework retains state across a configuration change; onPause clears
		// it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

}
