/*
 * Plays a configured list of audio tracks in a scrolling list with play, pause, previous, next,
 * shuffle and repeat controls, and hands playback to a bound AudioService while a bound
 * AudioCacheService keeps per-track cache state. onCreate either builds a fixed playlist from
 * resource arrays or asks Audio282878_PlaylistManager to load or expand one, and the result comes
 * back through PlaylistManagerReceiver broadcasts. onStart binds both services and registers three
 * receivers, and onStop undoes all of that in reverse, so each start and stop pair binds and
 * registers once. Most service-driven UI updates run only while isPlaylistActive reports that the
 * service holds this activity's playlist. Shuffle and repeat modes are stored in shared
 * preferences, and a track-info flow runs from context menu group 6 through progress dialog 3 to
 * info dialog 2.
 */
package com.weltavik.sdfasfawetqads;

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
import android.content.res.Resources;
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
 * Activity for playing music or other audio.
 */
public class Audio282878 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/** Name of JSON file for persisting playlist. */
	private final static String PLAYLIST_FILE = "Audio282878_playlist.json";

	/**
	 * Name of the cache database; cacheConnection selects it on the cache service before starting
	 * the sync task.
	 */
	private final static String DB_FILE = "Audio282878_cache.dat";

	private static boolean initialized = true;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor, and it is passed
	 * to AppUtils.getDefaultTitle when share text is built.
	 */
	int accentColor = -1;

	private int toolbarColor;

	/**
	 * A pending set-as-sound request: the type (1 ringtone, 2 notification, 3 alarm) and the
	 * playlist position. It is kept across the write-settings screen and the permission dialogs,
	 * and -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The refresh menu item, or null when the menu has no refresh entry; startRefreshAnimation and
	 * stopRefreshAnimation act on it only when it is non-null.
	 */
	private MenuItem refreshItem;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * This activity's playlist. On connection it can be replaced by the service's own instance
	 * when the two are the same playlist, so the list shows the service's current index and state.
	 */
	private Playlist playlist;

	/**
	 * True when the track list needs the playlist manager to load or expand it; kept in instance
	 * state and rechecked in onCreate when no load is running.
	 */
	private boolean expandable;
	/**
	 * When true, the next service connection or refreshList starts track 0, and then the flag is
	 * cleared; onCreate resets it to false.
	 */
	private boolean pendingRefresh;

	/**
	 * Tints for the playback controls; applyTheme recomputes both, and this starting value stays
	 * only if the toolbar theme attribute does not resolve.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retaining;
	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and the handling of those
	 * entries in onContextItemSelected.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	/**
	 * binding becomes true when bindService is called and bound when the connection arrives.
	 * onStop unbinds if either is set, so a bind that has not connected yet is still released.
	 */
	private boolean bound = false;
	private boolean binding = false;

	/**
	 * progressPending records a refresh animation asked for before the menu item existed;
	 * onCreateOptionsMenu starts it later. needRefreshAction keeps the refresh item in the menu.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;

	/**
	 * Last text given to setTrackTitle; saved and restored across recreation, and compared with
	 * the no_track string when playback stops.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioService service;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Points at the bound cache service between connect and disconnect, and is null otherwise.
	 */
	private CacheSession cacheHelper;

	/**
	 * Views are looked up lazily. onStop clears seekBar and titleView so they are found again on
	 * the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioCacheService cacheService;
	/**
	 * Set from the return value of bindService in onStart, so a failed bind leaves it false and
	 * the next onStart tries again.
	 */
	private boolean cacheBound;

	/**
	 * One sync pass per cache connection; onStop cancels it.
	 */
	private CacheSyncTask syncTask;

	/**
	 * Created with the activity on the main thread; background task callbacks post dialog changes
	 * through it so they run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The runnable handed to BlinkTimer toggles the current-time text each time it runs. It is
	 * started while playback is paused, so the elapsed time flashes.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Does nothing until setCurrentTime has looked the view up.
					if (currentTimeView != null)
					{
						if (blinkVisible)
							currentTimeView.setVisibility(View.VISIBLE);
						else
							currentTimeView.setVisibility(View.INVISIBLE);

						// Flipped after each run so visibility alternates. Because the flag starts
						// false, the first run hides the text and the second shows it again.
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	private boolean blinkVisible = false;

	/** View used to display track info. */
	private View infoView;

	/** Is track info dialog currently open? */
	boolean showingTrackInfo;

	/** Position of track info scrollview. */
	int infoScrollY;

	/** Track info title */
	String infoTitle;

	/** Track info album */
	String infoAlbum;

	/** Track info artist */
	String infoArtist;

	/** Track info year */
	String infoYear;

	/** Track info shoutcast data (for streams) */
	String infoShoutcast;

	/** Track info description */
	String infoDescription;

	/** Waiting for info on this item. */
	AudioItem pendingItem;

	/** Task to load track info. */
	TrackInfoTask infoLoader;

	/** HTML from last metadata retrieval that didn't provide ShoutCast info. */
	volatile String lastBadHtml;

	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;

	/**
	 * Polls the service once a second to move the seek bar. It reschedules itself only while the
	 * service is playing, so a pause or stop ends the loop until updateSeekBar posts it again.
	 */
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (service != null)
			{
				if (seekBar != null)
				{
					int position = service.getPosition();

					// -1 from getPosition means no position is known. The bar still receives that
					// value, but the time text falls back to 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (service.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Returns "audio_event", the lowercased type name with the suffix appended.
	 */
	private static String getEventKey()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Playback service connection. When it connects, it reconciles this activity's playlist with
	 * whatever the service already holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service instance, which is dereferenced here.
			service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			bound = true;
			updateSeekBar();

			// When reconnecting to a paused service that holds this playlist, the time display
			// resumes flashing.
			if ((service.getState() == AudioService.PlaybackState.Paused) && isPlaylistActive())
				startBlinking();

			if (playlist != null)
			{
				if (service != null)
				{
					Playlist servicePlaylist = service.getPlaylist();

					// An empty service gets this playlist without autoplay. A service holding the
					// same playlist is kept, and the activity adopts the service's instance so the
					// adapter reflects its state. A service holding a different playlist is left
					// untouched.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						service.setPlaylist(playlist);
						service.startIndex = 0;
						service.setPlayOnLoad(false);
					}
					else if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						service.startIndex = 0;
						service.setPlayOnLoad(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(playlist);
					}

					// A pending refresh is honoured here once the service exists, by playing the
					// first track.
					if ( pendingRefresh )
					{
						playTrack(0);
						pendingRefresh = false;
					}
				}
			}

			// Redrawn after the service exists, since the mode getters fall back to the service
			// only when preferences give nothing.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			bound = false;
		}
	};

	/**
	 * Cache service connection. The cache file is selected before anything else uses the service,
	 * and then a fresh CacheSyncTask reconciles cache state with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.selectCache(DB_FILE);
			cacheHelper = cacheService;
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio282878.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing cacheHelper keeps a disconnected service from being used through that
			// field.
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Get title to use for this activity type in analytics.
	 *
	 * @return Title to use for analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio282878_activity_title);
	}

	/**
	 * Get type to use for this activity in analytics.
	 *
	 * @return Type to use for analytics
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		// Candidate parent activity class names come from a string-array resource.
		String[] retValue = res.getStringArray(R.array.activity_000_classes);

		return retValue;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key.
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Format track info as a string.
	 *
	 * @param item Item to describe
	 *
	 * @return Description of track
	 */
	private String describeTrack(AudioItem item)
	{
		// Builds "title (part, part, part)" from the item's title plus whichever of artist, album
		// and year are non-empty, appends the URL when showsPath is true, and wraps the result in
		// the listening_to string. For example, title "Song", artist "X", no album and year "1999"
		// gives "Song (X, 1999)". When the title is empty, only the URL is used.
		String desc = "";

		if ( item != null )
		{
			desc = item.title;

			if ( ( desc != null ) && ( desc.length() > 0 ) )
			{
				String artist;
				String itemTitle;
				String album;
				boolean hasArtist;
				boolean hasItemTitle;
				boolean hasAlbum;

				// The locals are named loosely: itemTitle receives item.artist, artist receives
				// item.album and album receives item.year, and they are joined in that order.
				if ( ( ( itemTitle = item.artist ) != null ) && ( itemTitle.length() > 0 ) )
					hasItemTitle = true;
				else
					hasItemTitle = false;

				if ( ( ( artist = item.album ) != null ) && ( artist.length() > 0 ) )
					hasArtist = true;
				else
					hasArtist = false;

				if ( ( ( album = item.year ) != null ) && ( album.length() > 0 ) )
					hasAlbum = true;
				else
					hasAlbum = false;

				// The parenthesised part is added only if at least one of the three fields is
				// present, and commas go only between the parts that are present.
				if ( hasItemTitle  || hasArtist || hasAlbum )
				{
					String info = desc + " (";

					if ( hasItemTitle )
					{
						info += itemTitle;

						if ( hasArtist )
							info += ", " + artist;

						if ( hasAlbum )
							info += ", " + album;
					}
					else if ( hasArtist )
					{
						info += artist;

						if ( hasAlbum )
							info += ", " + album;
					}
					else if ( hasAlbum )
						info += album;

					desc = info + ")";
				}

				if ( item.showsPath() )
				{
					if ( desc.length() > 0 )
						desc += " ";

					desc += item.url;
				}
			}
			else
			{
				// With no title, the URL alone describes the track, and a missing URL leaves the
				// description empty.
				String path = item.url;

				if ( ( path != null ) && ( path.length() > 0 ) )
					desc = item.url;
				else
					desc = "";
			}
		}

		// An empty description returns "" instead of a bare listening_to phrase; callers check for
		// this and fall back to the default title.
		return (desc.length() > 0) ? getString(R.string.listening_to, desc) : "";
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while info loads;
	 * other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;

		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills this same view each time dialog 2
				// is shown.
				infoView = inflater.inflate(R.layout.audio_track_info, null);

				dlg = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView).
						setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// Both closing the dialog and cancelling it clear the
										// flag, so a later recreation does not reopen the dialog.
										showingTrackInfo = false;
									}
								}
						).
						setOnCancelListener(
								new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;

			case 3:
				final ProgressDialog progDlg = new ProgressDialog(this);
				dlg = progDlg;

				progDlg.setMessage(getString(R.string.getting_track_info));
				progDlg.setIndeterminate(true);
				progDlg.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Cancelling while a loader runs stops the task, drops the pending
								// item and removes the dialog, so the next showDialog(3) builds a
								// fresh one and its prepare step starts a new load.
								if (infoLoader != null)
								{
									infoLoader.cancel(true);
									infoLoader = null;
									pendingItem = null;

									removeDialog(3);
								}
							}
						}
				);

				break;

			default:
				dlg = super.onCreateDialog(id);
				break;
		}

		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);

		// Dialog 2 is filled from the info fields. Each optional section (heading, divider line
		// and text) is shown only when its field is non-empty and hidden with GONE otherwise, so
		// no empty headings appear.
		if (id == 2)
		{
			if (showingTrackInfo)
			{
				if (infoView != null)
				{
					TextView textView;

					if ((textView = (TextView) infoView.findViewById(R.id.title_text)) != null)
					{
						// A missing title shows a placeholder string instead of a blank line.
						if ((infoTitle != null) && (infoTitle.length() > 0))
							textView.setText(infoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}

					View heading = infoView.findViewById(R.id.artist_heading);
					View line = infoView.findViewById(R.id.artist_line);
					textView = (TextView) infoView.findViewById(R.id.artist_text);

					if ((infoArtist != null) && (infoArtist.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(infoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = infoView.findViewById(R.id.album_heading);
					line = infoView.findViewById(R.id.album_line);
					textView = (TextView) infoView.findViewById(R.id.album_text);

					if ((infoAlbum != null) && (infoAlbum.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(infoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = infoView.findViewById(R.id.year_heading);
					line = infoView.findViewById(R.id.year_line);
					textView = (TextView) infoView.findViewById(R.id.year_text);

					if ((infoYear != null) && (infoYear.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(infoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = infoView.findViewById(R.id.shoutcast_heading);
					line = infoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) infoView.findViewById(R.id.shoutcast_text);

					if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(infoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = infoView.findViewById(R.id.description_heading);
					line = infoView.findViewById(R.id.description_line);
					textView = (TextView) infoView.findViewById(R.id.description_text);

					if ((infoDescription != null) && (infoDescription.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);

						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (textView != null)
						{
							textView.setText(infoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scrolling is posted so it runs after the view is laid out with its
							// new text, restoring the offset saved before a recreation.
							final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);

							if (scroll != null)
							{
								scroll.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												scroll.scrollTo(0, infoScrollY);
											}
										}
								);
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);

						if (line != null)
							line.setVisibility(View.GONE);

						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Preparing dialog 3 starts the load for pendingItem; the task's listener later closes
			// this dialog and opens dialog 2.
			final AudioItem item = pendingItem;

			if (item != null)
			{
				// Live streams are queried for metadata unless their URL equals the last one that
				// gave no ShoutCast data; in that case the info dialog opens at once with empty
				// info.
				if (item.type.isLive())
				{
					if (isNewHtml(item.url))
					{
						pendingItem = item;

						MetadataTask fetcher = new MetadataTask(new Audio282878FetchListener(this, item));
						infoLoader = fetcher;
						fetcher.execute(item.url);
					}
					else
					{
						showTrackInfoWhenReady(item, TrackInfo2.empty());
					}
				}
				else
				{
					pendingItem = item;

					TrackInfoListener listener = new Audio282878TrackInfoListener(this, item);

					if (item.isAsset())
					{
						AssetInfoTask loader = new AssetInfoTask(listener);
						infoLoader = loader;

						try
						{
							String filePath = item.url;
							// Asset paths are relative to the playlist folder when one is set; an
							// empty folder leaves the path unchanged.
							String folder = (playlist != null) ? playlist.folder : null;

							if ( (folder != null) && (! "".equals(folder)) )
								filePath = folder + "/" + filePath;

							AssetFileDescriptor assetFile = getAssets().openFd(filePath);

							loader.execute(assetFile);
						}
						catch (IOException ioe)
						{
							// If the asset cannot be opened, the same dialog swap runs with empty
							// info, so the user still sees the title and description.
							ioe.printStackTrace();

							infoLoader = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(
										new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(3);

												showTrackInfo(item, TrackInfo2.empty());
												infoScrollY = 0;
												showingTrackInfo = true;
												showDialog(2);
											}
										}
								);
							}
						}
					}
					else
					{
						RemoteInfoTask fileInfoTask = new RemoteInfoTask(listener);
						infoLoader = fileInfoTask;
						fileInfoTask.execute(item.url);
					}
				}
			}
			else
			{
				// With no pending item there is nothing to load, so the progress dialog is removed
				// in a later main-thread pass.
				if (handler != null)
				{
					handler.post(
							new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
								}
							}
					);
				}
			}
		}
	}

	/**
	 * Close the progress dialog and show the track info dialog for the given item.
	 */
	void showTrackInfoWhenReady(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// Clears the load state at once, while the dialog swap runs later on the main thread
		// through the handler.
		infoLoader = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);

							showTrackInfo(item, trackInfo);
							infoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							// Its result is discarded.
							isNewHtml(item.url);
						}
					}
			);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the return from the write-settings screen opened by
		// requestWriteSettings. If permission is now held and a request is pending, it continues
		// to the storage permission step; otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingType != -1) && (pendingPosition != -1))
					requestStoragePermission(pendingType, pendingPosition);
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancels an unfinished track-info load so its listener does not act on a destroyed
		// activity.
		if (infoLoader != null)
		{
			infoLoader.cancel(true);
			infoLoader = null;
		}

		pendingItem = null;
		service = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list scroll position and the playlist's player state and current index before
		// the activity leaves the foreground.
		savePosition();
		retaining = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is refreshed on restart: an expanded status triggers a fresh
		// expansion, and a saved status reloads the file if it is at most 86400000 ms (24 hours)
		// old.
		if (expandable)
		{
			AdManager.resume();

			PlaylistStatus status = Audio282878_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a bind already in flight is not issued a second time.
		if (! bound)
		{
			if (! binding)
			{
				binding = true;

				Intent serviceIntent = new Intent("com.weltavik.sdfasfawetqads.audio.action.START", null,
						this, AudioService.class);

				// Player type 0 is sent with the start action; the same extra value is used by the
				// play button.
				serviceIntent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (! cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only when its field is null, and onStop nulls the field
		// after unregistering, so a receiver is never registered twice.
		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED");
			filter.addAction("com.weltavik.sdfasfawetqads.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			serviceReceiver = new AudioServiceReceiver();

			if (serviceReceiver != null)
				registerReceiver(serviceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if ( playlistReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if ( playlistReceiver != null )
				registerReceiver(playlistReceiver, filter);
		}

		// Runs before the connection callback in most cases, which leaves the seek bar disabled
		// until onServiceConnected calls it again.
		updateSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved when the activity stops, unless the manager is already
		// saving one.
		if (expandable)
		{
			if ( ! Audio282878_PlaylistManager.isSaving(this) )
				saveCurrentPlaylist();
		}

		// Stop any currently executing tasks.
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(bound || binding)
		{
			// Unbind from service.

			unbindService(playerConnection);
			bound = false;
			binding = false;
		}

		if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these references makes the next updateSeekBar and setTrackTitle look the views
		// up again and reset the title.
		titleView = null;
		seekBar = null;
		stopBlinking();

		stopRefreshAnimation();
	}

	private void saveCurrentPlaylist()
	{
		// The playlist travels to the manager through its static setter, which must happen before
		// startService so the save action finds it.
		Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.action.SAVE", null,
				this, Audio282878_PlaylistManager.class);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

		Audio282878_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is promoted to an always-visible action with its own icon, and removed from the
		// menu when the action is disabled.
		if ( showShareAction )
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item stays only for expandable playlists. A refresh animation requested
		// before the menu existed starts now.
		if ( needRefreshAction )
		{
			refreshItem = menu.findItem(R.id.refresh);

			if ( progressPending )
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the superclass overload that takes the inflater, the menu and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * True only when both the service and this playlist exist and the playlist isSameAs the
	 * service's current playlist. Most receiver and control logic depends on this test.
	 */
	private boolean isPlaylistActive()
	{
		boolean isActive;

		if ( service == null )
			isActive = false;
		else if ( playlist == null )
			isActive = false;
		else
			isActive = playlist.isSameAs(service.getPlaylist());

		return isActive;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu radio item that matches the stored shuffle mode, so the menu shows
		// the current setting each time it opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);

		if ( item != null )
		{
			SubMenu subMenu = item.getSubMenu();

			if ( subMenu != null )
			{
				item = subMenu.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);

				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if ( item != null )
		{
			SubMenu subMenu = item.getSubMenu();

			if ( subMenu != null )
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId;

				// Any repeat mode other than the three listed checks the "off" item.
				switch ( repeatMode )
				{
					case OFF:
						resId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					default:
						resId = R.id.repeat_mode_off;
						break;
				}

				item = subMenu.findItem(resId);

				if ( item != null )
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			// Refresh saves the scroll position and asks the manager to expand the playlist again,
			// which also starts the refresh animation.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			// The shuffle entries leave handled false, so after changing the mode the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat changes are handled only when a playlist exists; otherwise the item falls
			// through to the superclass.
			case R.id.repeat_mode_off:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);

					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

					handled = true;
				}
				break;

			case R.id.stop:
				if (service != null)
					startService(new Intent(service.getStopAction(), null, Audio282878.this, service.getClass()));

				handled = true;
				break;

			case R.id.share:
				// Share text prefers the service's title when it is loaded and is not the no_track
				// placeholder, and appends the URL when the item shows its path. Otherwise the
				// playlist's current item is described, and the app's default title is the last
				// fallback.
				String text = "";

				if ( service != null && service.isLoaded() )
				{
					String serviceTitle = service.getTitle();

					if ( ( serviceTitle != null ) && ( serviceTitle.length() > 0 ) && ( ! serviceTitle.equals( getString( R.string.no_track ) ) ) )
						text = getString( R.string.listening_to, serviceTitle );

					AudioItem currentItem = service.getCurrentItem();

					if ( ( currentItem != null ) && ( currentItem.showsPath() ) )
					{
						if ( text.length() > 0 )
							text += " ";

						text += currentItem.url;
					}
				}
				else if ( ( playlist != null ) && ( playlist.currentIndex() != -1 ) )
					text = describeTrack( playlist.getCurrentItem() );

				if ( text.length() == 0 )
					text = getString( R.string.listening_to, AppUtils.getDefaultTitle(this, accentColor) );

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the playlist position, added as the id in onCreateItemContextMenu,
		// and the group id selects the action.
		int id=item.getItemId();
		boolean handled;

		if (id == -1)
			handled = super.onContextItemSelected(item);
		else
		{
			handled = true;

			switch (item.getGroupId())
			{
				// For the three sound types, write-settings permission is needed first. With it,
				// the storage permission step runs; without it, the user is sent to the system
				// settings screen and the request is kept pending.
				case 1: // Set as ringtone
					if (showRingtoneOption)
					{
						if (canWriteSettings())
							requestStoragePermission(1, id);
						else
							requestWriteSettings(1, id);
					}
					break;

				case 2: // Set as notification sound
					if (showNotificationOption)
					{
						if (canWriteSettings())
							requestStoragePermission(2, id);
						else
							requestWriteSettings(2, id);
					}
					break;

				case 3: // Set as alarm sound
					if (showAlarmOption)
					{
						if (canWriteSettings())
							requestStoragePermission(3, id);
						else
							requestWriteSettings(3, id);
					}
					break;

				case 4: // Share
					if (showShareOption)
					{
						Intent shareIntent;

						// Sharing describes the item at that position; a missing item or missing
						// playlist shows an error toast and sends nothing.
						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem(id);

							if ( audioItem != null )
							{
								String text = describeTrack(audioItem);

								if ( text.length() == 0 )
									text = getString( R.string.listening_to, AppUtils.getDefaultTitle(this, accentColor) );

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;

				case 6: // Show track info
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(id);

						if ( audioItem != null )
						{
							audioItem.type.isLive();

							// The item is stored before showDialog(3) because that dialog's
							// prepare step reads pendingItem to start loading.
							pendingItem = audioItem;

							showDialog(3);
						}
					}
					break;

				case 11: // Download file to cache
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(id);

						if ( audioItem != null )
						{
							String path = audioItem.url;

							// Only cacheable, non-live items are downloaded. A bound cache service
							// is called directly; otherwise an intent starts the service with the
							// same request. Group 11 asks for autoplay and group 12 does not.
							if ( ( audioItem.isCacheable() ) && ( ! audioItem.type.isLive() ) )
							{
								if ( cacheService != null )
									cacheService.startDownload(path, false, true);
								else
								{
									Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", path);
									intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", true);
									startService(intent);
								}

								getEventKey();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;

				case 12: // Cache file for possible later playback
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(id);

						if ( audioItem != null )
						{
							String path = audioItem.url;

							if ( ( audioItem.isCacheable() ) && ( ! audioItem.type.isLive() ) )
							{
								if ( cacheService != null )
									cacheService.startDownload(path, false, false);
								else
								{
									Intent intent = new Intent("com.weltavik.sdfasfawetqads.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", path);
									intent.putExtra("com.weltavik.sdfasfawetqads.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				case 13: // Cancel download
					if ( playlist != null )
					{
						if (cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(id);

							if (audioItem != null)
								cacheService.cancelDownload(audioItem.url);
						}
					}
					break;

				case 14: // Play
					playTrack(id);
					getEventKey();
					getActivityTitleForAnalytics();
					break;

				case 15: // Play, show controls
					playTrack(id);
					getEventKey();
					getActivityTitleForAnalytics();
					break;

				case 16: // Pause playback
					if ( service != null && playlist != null )
					{
						// Pause and stop are sent only when the service holds this playlist and
						// the position can be played, so a context menu on one list cannot stop
						// another list's playback.
						boolean servicePlaying = playlist.isSameAs(service.getPlaylist()) && playlist.canPlay(id);

						if (servicePlaying)
						{
							service.startIndex = 0;
							service.setPlayOnLoad(false);

							Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
							startService(intent);
						}
					}
					break;

				case 17: // Stop playback
					if ( service != null && playlist != null )
					{
						boolean servicePlaying = playlist.isSameAs(service.getPlaylist()) && playlist.canPlay(id);

						if (servicePlaying)
						{
							service.startIndex = 0;
							service.setPlayOnLoad(false);

							Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
							startService(intent);
						}
					}
					break;

				case 18: // Reset cached file progress
					if ( service != null && playlist != null )
					{
						// Progress is reset in the cache even when this playlist is not active;
						// the service is also rewound to 0 only when it is playing this playlist.
						boolean servicePlaying = playlist.isSameAs(service.getPlaylist()) && playlist.canPlay(id);
						boolean updated = false;

						if (servicePlaying)
						{
							service.startIndex = 0;
							service.setPlayOnLoad(false);
							service.seekTo(0);

							if (cacheService != null)
								cacheService.setProgress(playlist.getPath(id), 0);

							updated = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getPath(id), 0);

							updated = true;
						}

						if (updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19: // Delete cached file
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null)
						{
							String itemUrl = audioItem.url;

							// Deletion goes through the bound service when there is one, and
							// through a DELETE intent otherwise.
							if (cacheService != null)
								cacheService.deleteCachedFile(itemUrl);
							else
							{
								Intent intent = new Intent( "com.weltavik.sdfasfawetqads.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.weltavik.sdfasfawetqads.extra.FROM_URI", itemUrl);
								startService(intent);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}

		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio282878_activity_title);

		// The controls layout is inflated into the stub, and the stub is hidden if inflation
		// returns nothing.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View controlsLayout = viewStub.inflate();

			if (controlsLayout == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		// One local is reused for the shuffle and repeat indicators, which both route to onClick.
		ImageButton gotoButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (gotoButton != null)
			gotoButton.setOnClickListener(this);

		gotoButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (gotoButton != null)
			gotoButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppUtils.getAccentColor(this);

		boolean trackInfoPending = false;

		// Restores the track-info dialog state. A pending item or an open dialog counts as track
		// info pending, which changes the playlist load below.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key spelling must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoPending = (pendingItem != null) || showingTrackInfo;

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;

		// When no load is running, an expandable playlist is requested from the manager. A fixed
		// playlist is built directly from the four resource arrays with the stored shuffle and
		// repeat modes and shown immediately.
		if (! Audio282878_PlaylistManager.isLoading(this))
		{
			expandable = Playlist.isExpandable(this, R.array.Audio282878_track_types, R.array.Audio282878_track_files);

			if ( expandable )
			{
				needRefreshAction = true;
				// A maximum age of 0 is requested when the track-info dialog was open or loading;
				// otherwise a saved file up to 86400000 ms (24 hours) old is accepted.
				requestPlaylistLoad(showingTrackInfo || trackInfoPending ? 0L : 86400000L);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio282878/" + "playlist_768761_703316_282878";
				playlistExpander = playlistExpander.withTracks(this, R.array.Audio282878_track_files,
						R.array.Audio282878_track_titles,
						R.array.Audio282878_track_descriptions,
						R.array.Audio282878_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.activityClass = getClass().getName();
				playlist = playlistExpander.build();

				refreshList();
			}
		}
		else
		{
			// A load already running keeps the restored flags; they are recomputed only on a fresh
			// start. The refresh animation resumes if an expansion is running.
			if (savedInstanceState == null)
			{
				expandable = Playlist.isExpandable(this, R.array.Audio282878_track_types, R.array.Audio282878_track_files);
				needRefreshAction = expandable;
			}

			if (Audio282878_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad load
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			rotation = display.getRotation();

		// -1 tells applyTheme to resolve colors from the toolbar theme.
		applyTheme(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved so onCreate can detect an interrupted info load and request
		// the playlist with a maximum age of 0.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is saved only while the dialog is open; otherwise onCreate reads the
		// default of 0.
		if (showingTrackInfo)
		{
			if (infoView != null)
			{
				View scrollView = infoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					infoScrollY = scrollView.getScrollY();

					savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", expandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			// Play hands this playlist to the service and starts at the playlist's current index,
			// or 0 when there is no playlist.
			if (id == R.id.play)
			{
				if(service != null)
				{
					service.setPlaylist(playlist);
					service.startIndex = 0;

					Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());

					intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", (playlist != null) ? playlist.currentIndex() : 0);
					intent.putExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);

					startService(intent);
					getEventKey();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if(service != null)
				{
					Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (service != null)
				{
					Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next go to the service when it holds this playlist; otherwise only the
				// local current index moves and the list is redrawn.
				if (isPlaylistActive())
				{
					Intent intent = new Intent(service.getPrevAction(), null, this, service.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent(service.getNextAction(), null, this, service.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between the two modes and toasts the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.weltavik.sdfasfawetqads.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Broadcast receiver to handle playlist manager events.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or its playlist isSameAs the one shown now, meaning the service should
				// receive the reloaded copy.
				final boolean isPlaying = (service == null) ? false
					: ! ((service.getPlaylist() != null) && (! service.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio282878_PlaylistManager.getCurrentPlaylist();

				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;

					// The loaded playlist takes the modes stored in preferences, not the ones
					// saved in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateModeIcons();
					// The reloaded playlist is saved again straight away.
					saveCurrentPlaylist();

					if (isPlaying)
					{
						// Service was using this playlist, so hand it the reloaded one.

						service.setPlaylist(playlist);
						service.startIndex = 0;
					}

					updateSeekBar();

					// Restarts the flashing time display if the service is paused on this
					// playlist.
					if ((service != null) && isPlaylistActive()
							&& (service.getState() == AudioService.PlaybackState.Paused))
						startBlinking();
				}
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist wasn't cached, so expand the playlist instead.

				expandPlaylist();
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				//  We got the expanded playlist, so display it.

				final boolean isPlaying = (service == null) ? false
						: ! ((service.getPlaylist() != null) && (! service.getPlaylist().isSameAs(playlist)));
				// Same as the loaded case, except nothing is saved here; expandPlaylist already
				// asked the manager to save after expanding.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio282878_PlaylistManager.getCurrentPlaylist();

				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateModeIcons();

					if (isPlaying)
					{
						// Service was using this playlist, so hand it the expanded one.

						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Saved playlist; nothing to do here except ignore this action.
			}
			else if ("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatusText = intent.getStringExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.STATUS");

				if ( playlistStatusText != null )
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect, which is to end the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusText);

					switch ( status )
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

	/**
	 * Hand the given playlist to the service, keeping the service's current track when
	 * the service is playing a matching playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign the field before calling, so newPlaylist and the playlist field are the
		// same object here.
		if ((service != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = service.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();

				// When the service's playlist does not match and isSameAs fails, the method
				// returns without touching the service. When it is the same playlist, the
				// service's position is carried over to the new copy.
				if (! servicePlaylist.matches(playlist))
				{
					if (! servicePlaylist.isSameAs(newPlaylist))
						return;

					int currentIndex = servicePlaylist.currentIndex();

					// The service playlist's index is trusted only if it still points at the
					// service's current item. Otherwise the playing item is looked up in the new
					// playlist, first as an item and then by URL, and -1 means it was not found.
					if ( ( currentIndex == -1 )  ||
							( ! AudioItem.sameTrack( servicePlaylist.getItem(currentIndex), service.getCurrentItem() ) )
							)
					{
						AudioItem playingItem = service.getCurrentItem();

						if (playingItem != null)
						{
							currentIndex = newPlaylist.indexOf(playingItem);

							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOf(playingItem.url);
						}
						else
							currentIndex = -1;
					}

					// An invalid index, including -1, leaves the new playlist's index as it was.
					if ( newPlaylist.isValid(currentIndex) )
						newPlaylist.setCurrentIndex( currentIndex );
				}

				newPlaylist.playerState = service.getState();
			}

			service.setPlaylist(newPlaylist);
			service.startIndex = 0;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, accepting it only if it is no older than
	 * maxAgeMillis; the answer arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.action.LOAD", null,
				this, Audio282878_PlaylistManager.class);
		intent.putExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", PLAYLIST_FILE );
		intent.putExtra( "com.weltavik.sdfasfawetqads.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.weltavik.sdfasfawetqads.Audio282878.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio282878_PlaylistManager.class);
		// Seeds the manager with a playlist that carries this list's id, source, modes and
		// activity class but no tracks; the service fills in the tracks from the resource ids
		// passed below.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio282878/" + "playlist_768761_703316_282878";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.activityClass = getClass().getName();

		Audio282878_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282878_track_files);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282878_track_titles);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282878_track_descriptions);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282878_track_types);
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// Saving after expansion is left to the manager, which is why the EXPANDED handler does
		// not save.
		intent.putExtra("com.weltavik.sdfasfawetqads.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private void refreshList()
	{
		if (recyclerView != null)
		{
			// The adapter is created once, with this activity as click and context-menu listener;
			// later calls only swap its playlist.
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter adapter =
						new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282878);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				// Restores the scroll index that savePosition stored, defaulting to the top.
				int pos = prefs.getInt("listIndex", 0);

				if (layoutManager != null)
					layoutManager.scrollToPosition(pos);
			}

			if (pendingRefresh && (playlist != null) && (service != null))
			{
				boolean activeService =
					playlist.isSameAs(service.getPlaylist()) ? true : false;

				// A pending refresh starts track 0 only when the service is stopped, or paused on
				// some other playlist.
				if (service.isStopped() || (service.isPaused() && (! activeService)))
				{
					playTrack(0);
				}

				pendingRefresh = false;
			}
		}
	}

	private void playTrack(int position)
	{
		// The current index moves even when nothing is played below.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		// Playback starts only when the adapter has an item at that position and the service
		// exists.
		if (((adapter != null) ? (AudioItem) adapter.getItem(position) : null) != null && (service != null))
		{
			service.setPlaylist(playlist);
			service.startIndex = 0;
			service.setPlayOnLoad(false);

			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra("com.weltavik.sdfasfawetqads.extra.TRACK_INDEX", position);
			startService(intent);

			// Nulling titleView makes the next updateSeekBar set the new track's title.
			titleView = null;

			// If the connection has not arrived yet, the play intent is also used to bind, and
			// binding is marked so onStop unbinds it.
			if (! bound)
			{
				binding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, meaning no row, are ignored.
		if (position >= 0)
		{
			playTrack(position);

			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Records the request, then either performs it at once when storage permission is already
	 * held, or asks for the permission, first through a rationale dialog when the system advises
	 * one. The request code equals the type (1 to 3), which onRequestPermissionsResult uses to
	 * pick the sound type.
	 */
	private void requestStoragePermission(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio282878.this,
										new String[]
												{
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
										pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining the rationale drops the pending request.
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]
								{
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE
								},
						type);
			}
		}
		else
		{
			// The user has already given permission to write to shared storage,
			// so if an action is pending, do it.

			switch (type)
			{
				// Any type outside 1 to 3 does nothing, and the pending state is cleared either
				// way.
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * The position comes from the pending fields set before the request, and they are cleared
	 * after every result, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.

				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission was granted, so attempt the set-ringtone operation.

					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.

				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission was granted, so attempt the set-notification operation.

					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.

				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// Permission was granted, so attempt the set-alarm operation.

					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		// Each entry uses the playlist position as its item id and the action number as its group
		// id; onContextItemSelected decodes both.
		if ((playlist != null) && (playlist.isValid(position)))
		{
			AudioItem item = playlist.getItem(position);

			if ( item != null )
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry is offered only on devices that report a phone radio.
			if (showRingtoneOption && hasPhoneRadio())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

			if (showNotificationOption)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

			if (showAlarmOption)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

			if (showShareOption)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private boolean hasPhoneRadio()
	{
		boolean hasRadio;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
		// none.
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
			hasRadio = true;
		else
			hasRadio = false;

		return hasRadio;
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// Before Android M there is no runtime write-settings check, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (! Settings.System.canWrite(this))
				canWrite = false;
		}

		return canWrite;
	}

	private void requestWriteSettings(final int type, final int position)
	{
		pendingType = type;
		pendingPosition = position;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings page for this package, and the result
						// returns to onActivityResult with code 50.
						intent.setData(Uri.parse("package:com.weltavik.sdfasfawetqads"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void setAsSound(int position, int type)
	{
		String storageState = Environment.getExternalStorageState();

		// Requires mounted external storage, a playlist, a valid position and a non-live item, and
		// a ringtone also requires a phone radio. Each failure shows its own toast, and a success
		// sends the item, the playlist folder and the type to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValid(position))
					item = playlist.getItem(position);

				if (item != null)
				{
					if (item.type.isLive())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					else
					{
						if ((hasPhoneRadio()) || (type != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.weltavik.sdfasfawetqads.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private String getSoundTypeName(int type)
	{
		String typeName;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			default:
				// Only the three RingtoneManager types are accepted; the callers in this class
				// pass only those.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}


	private void startRefreshAnimation()
	{
		// Without a menu item, the request is remembered in progressPending for
		// onCreateOptionsMenu.
		if ( refreshItem != null )
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	private void stopRefreshAnimation()
	{
		if ( refreshItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

		progressPending = false;
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlinking()
	{
		// Stopping also forces the time text visible, so a blink cannot leave it hidden.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (imageButton != null)
		{
			// Shuffle-on only retints the current drawable with the primary color, while
			// sequential sets the shuffle drawable and tints it with the secondary color.
			switch ( shuffleMode )
			{
				case SHUFFLE:
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			// Only switching to SHUFFLE reorders this playlist; switching back to sequential just
			// changes the mode.
			playlist.shuffleMode = shuffleMode;

			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		Playlist servicePlaylist = (service != null) ? service.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean sameId;

				// The service's playlist is shuffled only when its order differs from this
				// playlist's according to hasSameOrder.
				if (playlist != null)
					sameId = servicePlaylist.hasSameOrder(playlist);
				else
					sameId = false;

				if ( ! sameId )
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();

			if (prefEditor != null)
			{
				// Stored as the enum name, which getShuffleMode reads back with valueOf; commit
				// writes synchronously.
				prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefEditor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()) );

		if ( shuffleMode == null )
		{
			if ( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if ( service != null )
				shuffleMode = service.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			// ALL_TRACKS and OFF share a drawable and differ only in tint; ONE_TRACK uses its own
			// drawable.
			switch ( repeatMode )
			{
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The mode is applied to both the service and the local playlist, then persisted under
		// REPEAT_MODE.
		if (service != null)
			service.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();

			if (prefEditor != null)
			{
				prefEditor.putString("REPEAT_MODE", repeatMode.name());
				prefEditor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.weltavik.sdfasfawetqads.AudioActivity", MODE_PRIVATE);

		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf( prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()) );

		if ( repeatMode == null )
		{
			if ( playlist != null )
				repeatMode = playlist.repeatMode;
			else if ( service != null )
				repeatMode = service.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every service broadcast is ignored unless the service holds this playlist, so
			// another list's playback does not change this screen.
			if ( isPlaylistActive() )
			{
				if ("com.weltavik.sdfasfawetqads.broadcast.STATE_CHANGED".equals(action))
				{
					String stateText = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.STATE");
					intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or not a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

					switch (state)
					{
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;

						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;

						case Stopped:
							resetSeekBar();

							updatePlayPauseButtons(false);
							stopBlinking();

							// When playback stops, the title is cleared unless it already shows
							// the no_track text.
							if ( ( statusText != null ) && ( ! statusText.equals( getString(R.string.no_track) ) ) )
								setTrackTitle("");
							break;

						case Preparing:
							if (service != null)
								setTrackTitle(service.getTitle());

							updatePlayPauseButtons(true);
							stopBlinking();

							if (seekBar != null)
								seekBar.setProgress(0);

							setCurrentTime("0:00");
							break;
					}

					// Redrawn after each state change so rows can show the new playback state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.weltavik.sdfasfawetqads.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.weltavik.sdfasfawetqads.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.weltavik.sdfasfawetqads.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String title = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.NOW_PLAYING_TEXT");

					// An empty title shows no_track. While the service is stopped and something
					// other than no_track is displayed, the title is blanked instead.
					if ( ( title == null) || ( title.length() == 0 ) )
						title = getString(R.string.no_track);
					else if ( ( service != null ) &&
							( service.getState() == AudioService.PlaybackState.Stopped ) &&
							( ( statusText != null ) && ( ! statusText.equals( getString(R.string.no_track) ) ) ) )
						title = "";

					setTrackTitle(title);
				}
				else if ("com.weltavik.sdfasfawetqads.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.weltavik.sdfasfawetqads.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.weltavik.sdfasfawetqads.extra.ERROR_MESSAGE");

					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Broadcast receiver for broadcasts from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Whether the cached file for the given URL exists on disk.
	 */
	private boolean isCachedFileOnDisk(String itemUrl)
	{
		// False for a missing cache service or an empty URL; otherwise checks for the file at the
		// path the cache service maps the URL to.
		return (cacheService != null) && (itemUrl != null) && (itemUrl.length() > 0)
				&& new File(cacheService.getPath(itemUrl)).exists();
	}

	/**
	 * AsyncTask to sync cache status with service status.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio282878 activity;

		@Override
		protected Boolean doInBackground(Void... nothing)
		{
			boolean updated = false;
			Playlist playlist = activity.playlist;
			AudioService service = activity.service;

			if ((playlist != null) && (activity.cacheService != null))
			{
				boolean keepCached = CacheSettings.isKeepCached();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				if (service != null)
				{
					AudioItem playingItem;
					// The playing item comes from the service only when it holds this playlist;
					// otherwise AudioItem.none() is used, so no row matches as current.
					boolean playing = playlist.isSameAs(service.getPlaylist());

					if (playing)
						playingItem = service.getCurrentItem();
					else
						playingItem = AudioItem.none();

					int numItems = playlist.size();

					for (int i = 0; i < numItems; ++i)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = playlist.getItem(i);

						if ( audioItem != null )
						{
							String itemUrl = audioItem.url;
							boolean cachingOrPlaying = audioItem.matches(playingItem);

							if (activity.cacheService.hasItem(itemUrl))
							{
								// Check to see if cached item still exists.

								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
								boolean missing = false;

								// A record marked downloaded is reset unless keep-cached is on and
								// the file still exists on disk.
								if (cacheItem.downloaded)
								{
									if (! (keepCached && activity.isCachedFileOnDisk(itemUrl)))
										missing = true;
								}

								if (missing)
								{
									activity.cacheService.setDownloaded(itemUrl, false);

									updated = true;
								}

								// If caching is currently on, make sure queued items are downloaded.

								CacheItem.CacheState itemState = cacheItem.state;

								// With auto-download on, queued cacheable non-live items are
								// started, without autoplay.
								if (autoCache && (itemState == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isCacheable() && (! audioItem.type.isLive()))
										activity.cacheService.startDownload(audioItem.url, false, false);
								}
								else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING))
								{
									// If item state is playing or streaming, it should only be the current item
									// (and only if service is still playing it), otherwise it's wrong.

									if (! playing || ! cachingOrPlaying)
									{
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);

										updated = true;
									}
								}
							}

							// The current item's state is copied from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped service leaves
							// the record unchanged.
							if (playing)
							{
								if (cachingOrPlaying)
								{
									// Set the state of the current item from the service.

									if (service.isPlaying())
									{
										if (service.isStreaming())
										{
											activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);

											updated = true;
										}
										else
										{
											activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);

											updated = true;
										}
									}
									else if (service.isPaused())
									{
										activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);

										updated = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the missing-file check runs.
					int numItems = playlist.size();

					for (int i = 0; i < numItems; ++i)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = playlist.getItem(i);

						if ( audioItem != null )
						{
							String itemUrl = audioItem.url;

							if (activity.cacheService.hasItem(itemUrl))
							{
								// Check to see if cached item still exists.

								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
								boolean missing = false;

								if (cacheItem.downloaded)
								{
									if (! (keepCached && activity.isCachedFileOnDisk(itemUrl)))
										missing = true;
								}

								if (missing)
								{
									activity.cacheService.setDownloaded(itemUrl, false);

									updated = true;
								}
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean updated)
		{
			// A cancelled task skips the redraw even if it finished its loop.
			if ((! isCancelled()) && updated && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Set the SeekBar and TextView.
	private void updateSeekBar()
	{
		// Looked up on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (service != null)
			{
				// The bar is enabled only when the service holds this playlist, and disabled
				// otherwise.
				if (isPlaylistActive())
				{
					seekBar.setEnabled(true);

					if (service.isLoaded())
					{
						// Max is the track duration, so progress values are positions in the same
						// unit as getPosition.
						seekBar.setMax(service.getDuration());

						// The title is set only after titleView was cleared, which happens in
						// onStop and playTrack.
						if (titleView == null)
							setTrackTitle(service.getTitle());

						int position = service.getPosition();

						if ( position != -1 )
						{
							seekBar.setProgress( position );
							setCurrentTime(TimeFormatter.format( position ));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}

						int duration = service.getDuration();

						if ( duration != -1 )
							setTotalTime(TimeFormatter.format( duration ));
						else
							setTotalTime("0:00");

						// Starts the per-second seekUpdater loop when playback is running.
						if (service.isPlaying())
							seekBar.postDelayed(seekUpdater, 1000);
					}
					else
						seekBar.setProgress(0);

					// The listener is installed again on each call. Only user drags seek, and only
					// while this playlist is active; the time text follows the drag in either
					// case.
					seekBar.setOnSeekBarChangeListener(
							new SeekBar.OnSeekBarChangeListener()
							{
								@Override
								public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
								{
									if (fromUser)
									{
										if (service != null)
										{
											if (isPlaylistActive())
												service.seekTo(progress);

											setCurrentTime(TimeFormatter.format( progress ));
										}
									}
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar)
								{
								}

								@Override
								public void onStopTrackingTouch(SeekBar seekBar)
								{
								}
							});

					updatePlayPauseButtons(service.isPlaying());
				}
				else
					seekBar.setEnabled(false);
			}
			else
				seekBar.setEnabled(false);
		}
	}

	private void setTrackTitle(String newTrackTitle)
	{
		// Stored even when the view cannot be found, so the text survives into saved state.
		statusText = newTrackTitle;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(newTrackTitle);
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isActive = false;

		// Pause is shown only when playing and the service holds this playlist; in every other
		// case play is shown.
		if (playing)
		{
			if (isPlaylistActive())
				isActive = true;
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null)
		{
			if (isActive)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (isActive)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void applyTheme(int inColor)
	{
		// -1 resolves the primary color from the toolbar theme's control color. Any other value is
		// used as given. The secondary color is the theme's inactive variant of the primary, or
		// equal to it when the theme attribute is missing.
		if ( inColor == -1 )
		{
			int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

			if (resId != 0)
				primaryColor = ThemeUtils.getControlColor(ThemeUtils.themeFor(this, resId));
		}
		else
			primaryColor = inColor;

		secondaryColor = primaryColor;

		int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

		if ( resId != 0 )
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.themeFor(this, resId), primaryColor);

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
			textView.setTextColor(primaryColor);

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
			textView.setTextColor(primaryColor);

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null)
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// Shuffle and repeat indicators start with the secondary tint; updateShuffleIcon and
		// updateRepeatIcon switch them to the primary tint when a mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor)
	{
		// A swatch of -1 keeps the controls' background, while the text color is always applied,
		// and -1 there means the theme lookup in applyTheme.
		if ( swatch != -1 )
		{
			toolbarColor = swatch;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}

		applyTheme(textColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept through a configuration change; onPause clears it.
		retaining = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Fill in the track info fields shown in the track info dialog.
	 */
	private void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo)
	{
		// Compared by identity with the shared empty instance. Real info adds the stream
		// description below the title, and a status block showing online or offline, listener
		// counts and bitrate, one per line.
		if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
		{
			String newline = System.getProperty("line.separator");

			if (trackInfo.getDescription().length() > 0)
				infoTitle = audioItem.title + newline + newline + trackInfo.getDescription();
			else
				infoTitle = audioItem.title;

			String shoutcast;

			if (trackInfo.online == 0)
				shoutcast = getString(R.string.metadata_status_offline);
			else
				shoutcast = getString(R.string.metadata_status_online);

			infoShoutcast = shoutcast + newline +
					getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
					getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else
		{
			// With no info, only the title and the item's own description are shown, and the
			// ShoutCast section is hidden because its text is empty.
			infoTitle = audioItem.title;
			infoShoutcast = "";
		}

		// Artist, album and year are blanked, so their sections stay hidden in dialog 2.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = audioItem.description;
	}

	/**
	 * Return true if the HTML is not null and differs from the last HTML that gave no
	 * ShoutCast info.
	 */
	private boolean isNewHtml(String html)
	{
		boolean newHtml;

		// Callers pass a stream URL. A null value or one equal to lastBadHtml returns false, which
		// makes onPrepareDialog skip the metadata fetch.
		if ((html != null) && (! html.equals(lastBadHtml)))
			newHtml = true;
		else
			newHtml = false;

		return newHtml;
	}

	private void showToast(String message)
	{
		// Empty messages are ignored. The first call creates the shared Toast and later calls
		// change its text.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// The negative button shares the OK listener, which tells the buttons apart by the which
		// argument; a cancel goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, using 0 when none is fully visible, for
			// refreshList to scroll back to.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1)
				position = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor prefEditor = prefs.edit();

				if (prefEditor != null)
				{
					prefEditor.putInt("listIndex", position);

					if (playlist != null)
					{
						// The player state name and current index are stored alongside the scroll
						// position.
						prefEditor.putString("playerState", playlist.playerState.name());

						prefEditor.putInt("currentTrack", playlist.currentIndex());
					}

					prefEditor.commit();
				}
			}
		}
	}
}
