/*
 * Keeps an in-memory cache session of audio items, recording each item's state, downloaded flag,
 * progress and local path, and forwards every CacheSession call to it, returning neutral defaults
 * while the cache is null. Download, cancel and delete requests start FileDownloader or a
 * DeleteFileTask, and three receivers registered in onCreate turn the replies from the downloader,
 * saver and loader services into cache updates and re-broadcasts under this service's own actions.
 * Saving and loading the whole cache to a named file go through AudioCacheSaver and
 * AudioCacheLoader. The saving/savingFile and loading/loadingFile pairs block repeat requests for
 * the same file, and pendingFile lets selectCache save the loaded file first and load the new one
 * only after the saver replies. onDestroy unregisters the receivers, requests a save of loadedFile
 * and then drops the cache.
 */
package com.weltavik.sdfasfawetqads;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.weltavik.sdfasfawetqads.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * <p>Service that keeps track of downloaded tracks and their local storage locations.</p>
 */
public class AudioCacheService extends Service implements CacheSession
{
	
	/**
	 * Turns downloader broadcasts into cache state changes and service-level broadcasts; a
	 * broadcast whose source name is null, empty or unknown to the current cache is dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String intentAction = intent.getAction();
			// The DOWNLOADING branch marks the item and relays its source and target to listeners
			// of BROADCAST_ACTION_DOWNLOADING; the branches below test other action strings, so at
			// most one branch runs per intent.
			if("com.weltavik.sdfasfawetqads.FileDownloader.broadcast.DOWNLOADING".equals(intentAction))
			{
				final String fileName = intent.getStringExtra(EXTRA_FROM_URI);
				// The check reads the cache field when the broadcast arrives, so after a load has
				// swapped in a new map, only names in that new map are accepted.
				if(fileName != null && fileName.length() > 0 && cache.hasItem(fileName))
				{
					final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
					
					cache.setStatus(fileName, CacheItem.CacheState.DOWNLOADING);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADING);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FROM_URI, fileName);
					broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
					sendBroadcast(broadcastIntent);
				}
			}
			
			if("com.weltavik.sdfasfawetqads.FileDownloader.broadcast.DOWNLOADED".equals(intentAction))
			{
				// make sure it's a cached item
				final String fileName = intent.getStringExtra(EXTRA_FROM_URI);
				if(fileName != null && fileName.length() > 0 && cache.hasItem(fileName))
				{
					final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
					// The flag and the state are both recorded here; startDownload later relies on
					// isDownloaded plus a file-existence check to skip a repeat download.
					cache.setDownloaded(fileName, true);
					cache.setStatus(fileName, CacheItem.CacheState.DOWNLOADED);
					// The autoplay flag defaults to false when the downloader left it out, and is
					// passed on so whoever handles DOWNLOADED can decide whether to start
					// playback.
					final boolean playAfterDownload = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					
					// pass it along...
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_DOWNLOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FROM_URI, fileName);
					broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
					broadcastIntent.putExtra(EXTRA_AUTOPLAY, playAfterDownload);
					sendBroadcast(broadcastIntent);
				}
			}
			else if("com.weltavik.sdfasfawetqads.FileDownloader.broadcast.CANCELLED".equals(intentAction))
			{
				// make sure it's a cached item
				final String fileName = intent.getStringExtra(EXTRA_FROM_URI);
				if(fileName != null && fileName.length() > 0 && cache.hasItem(fileName))
				{
					// Only the item state changes for a cancelled download; no
					// BROADCAST_ACTION_CANCELLED is sent from this branch.
					cache.setStatus(fileName, CacheItem.CacheState.CANCELLED);
				}
			}
			else if("com.weltavik.sdfasfawetqads.FileDownloader.broadcast.ERROR".equals(intentAction))
			{
				// make sure it's a cached item
				final String fileName = intent.getStringExtra(EXTRA_FROM_URI);
				if(fileName != null && fileName.length() > 0 && cache.hasItem(fileName))
				{
					cache.setStatus(fileName, CacheItem.CacheState.ERROR);
					
					// see if there's an error message...
					final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// A non-empty message is relayed in EXTRA_FILE; a null or empty one falls back
					// to broadcastError, which sends the same action with an empty EXTRA_FILE.
					if(errorMessage != null && errorMessage.length() > 0)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILE, errorMessage);
						sendBroadcast(broadcastIntent);						
					}
					else
					{
						// just send an empty error message...
						broadcastError();
					}
				}
			}
		}
		
	}
	
	/**
	 * Finishes the save step of selectCache: for SAVED, CANCELLED or ERROR on the file being
	 * saved, it reports the outcome, clears the saving state and then loads pendingFile if one is
	 * waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String intentAction = intent.getAction();
			if("com.weltavik.sdfasfawetqads.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only a reply for savingFile counts; a reply for any other file is ignored, and
				// saving stays set until the matching reply arrives.
				if(fileName != null && fileName.equals(savingFile))
				{
					// let everyone know that work is done							
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(AudioCacheService.BROADCAST_ACTION_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcastIntent);
					
					// Example: with "a" loaded, selectCache("b") sets pendingFile to "b" and saves
					// "a"; the SAVED reply for "a" lands here, clears savingFile and calls
					// loadCache("b").
					saving = false;
					savingFile = "";
					
					// do we have a pending file to load?
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						
						// loadCache already clears pendingFile when it starts that same file; this
						// assignment also clears it when loadCache returns early, for instance
						// because that file is already loading.
						pendingFile = "";
					}
				}
				
			}
			else if("com.weltavik.sdfasfawetqads.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(savingFile))
				{
					// A cancelled save still moves on to pendingFile, so switching files does not
					// stall on a save that did not finish.
					broadcastCancelled(fileName);
					
					saving = false;
					savingFile = "";
					
					// do we have a pending file to load?
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						
						pendingFile = "";
					}
				}
			}
			else if("com.weltavik.sdfasfawetqads.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
			{
				// see if the file name is the same
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(savingFile))
				{
					// On a failed save an empty error is broadcast, and the switch to pendingFile
					// goes ahead as for a successful save.
					broadcastError();
					
					saving = false;
					savingFile = "";
					
					// do we have a pending file to load?
					if(pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						
						pendingFile = "";
					}
				}
			}
		}
		
	}
	
	/**
	 * Finishes a load: on LOADED for loadingFile it replaces the whole cache with the map carried
	 * in the intent, records loadedFile, attaches the status listener and broadcasts
	 * BROADCAST_ACTION_LOADED.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String intentAction = intent.getAction();
			if("com.weltavik.sdfasfawetqads.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(loadingFile))
				{
					loadedFile = fileName;
					// The loaded map replaces the previous cache object, so any change made since
					// the last save is no longer in memory; the extra has to be an AudioCacheMap
					// for the cast to succeed.
					cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);							
					if(fileName.equals(pendingFile))
						pendingFile = "";
					// As onCreate does for the first map, a listener is set on the new one, so its
					// status changes still reach broadcastStatus and the outside listener.
					cache.setListener(new CacheSession.CacheListener()
					{
						public void onStatusChanged(String path, CacheItem.CacheState status)
						{
							broadcastStatus(path, status);
							if (listener != null)
							{
								listener.onStatusChanged(path, status);
							}
						}
					});
					
					// let everyone know that work is done							
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(AudioCacheService.BROADCAST_ACTION_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcastIntent);
					
					// The loading flags are cleared only after the LOADED broadcast has gone out.
					loading = false;
					loadingFile = "";
				}
				
			}
			else if("com.weltavik.sdfasfawetqads.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
			{
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(loadingFile))
				{
					// A cancelled or failed load leaves loadedFile and the cache unchanged, so the
					// previously loaded map stays in use.
					broadcastCancelled(fileName);
					
					loading = false;
					loadingFile = "";
				}
			}
			else if("com.weltavik.sdfasfawetqads.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
			{
				// see if the file name is the same
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(loadingFile))
				{
					broadcastError();
					
					loading = false;
					loadingFile = "";
				}
			}
		}
		
	}
	
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the service.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Only one outside listener is held; setListener replaces it, and null is allowed and checked
	 * before each call.
	 */
	private CacheListener listener; // outside listeners
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheSaverReceiver saverReceiver;
	private boolean saving;
	/**
	 * Null until onCreate sets it to "", and "" while no save is running; saveCache compares
	 * against it to refuse a second request for the same file.
	 */
	private String savingFile;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	/**
	 * Same role for loads: "" when idle, and compared in loadCache and by the loader receiver.
	 */
	private String loadingFile;
	
	// keep track of currently loaded cache...
	private String loadedFile = "";
	// keep track of pending file to load...
	private String pendingFile = "";
	
	// cache namespace intents
	private static final String PACKAGE = "com.weltavik.sdfasfawetqads";
	
	// download cache actions
	public static final String ACTION_START = PACKAGE + ".AudioCache.action.START";
	/**
	 * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted but cause
	 * no work there.
	 */
	public static final String ACTION_DOWNLOAD = PACKAGE + ".AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = PACKAGE + ".AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM = PACKAGE + ".AudioCache.action.SET_ITEM";
	public static final String ACTION_LOAD_CACHE = PACKAGE + ".AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = PACKAGE + ".AudioCache.action.SAVE_CACHE";

	/**
	 * Actions this service broadcasts, all with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ACTION_DOWNLOADING = PACKAGE + ".AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_ACTION_DOWNLOADED = PACKAGE + ".AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ACTION_CANCELLED = PACKAGE + ".AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ACTION_ALREADY_IN_CACHE = PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_ACTION_DELETED = PACKAGE + ".AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ACTION_ERROR = PACKAGE + ".AudioCache.broadcast.ERROR";
	public static final String BROADCAST_ACTION_STATUS_CHANGE = PACKAGE + ".AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ACTION_LOADED = PACKAGE + ".AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ACTION_SAVED = PACKAGE + ".AudioCache.broadcast.SAVED";
	
	/**
	 * Extra keys used both on this service's own broadcasts and on the intents exchanged with the
	 * downloader, saver and loader services.
	 */
	public static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
	public static final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";
	public static final String EXTRA_FILE = PACKAGE + ".extra.FILE";
	public static final String EXTRA_STATUS = PACKAGE + ".extra.STATUS";
	public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";
	public static final String EXTRA_AUDIO_CACHE = PACKAGE + ".extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
	
	/**
	 * <p>Interface that defines a local caching component.</p>
	 */
	private CacheSession cache = new AudioCacheMap();
	
	/**
	 * Starts AudioCacheSaver with the current map and the target name; nothing happens for a null
	 * or empty name, a null cache, or a name equal to savingFile. The result arrives later in
	 * AudioCacheSaverReceiver.
	 */
	private void saveCache(String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			if(cache != null)
			{
				if(!filename.equals(savingFile))
				{
					final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
					// The map goes into the intent as a Parcelable extra, so the saver works from
					// its parcelled form rather than the live object, and the cache must be an
					// AudioCacheMap for the cast.
					saverIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
					saverIntent.putExtra(EXTRA_FILENAME, filename);
					
					saving = true;
					savingFile = filename;
					
					startService(saverIntent);
				}
			}
		}
	}
	
	/**
	 * The status travels as the enum constant's name, for example CacheState.DOWNLOADED becomes
	 * "DOWNLOADED", so a receiver needs CacheState.valueOf to turn it back into the enum.
	 */
	final void broadcastStatus(String fileName, CacheState status)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_STATUS_CHANGE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Android 13 (TIRAMISU) added the export flag to registerReceiver; RECEIVER_NOT_EXPORTED keeps
	 * broadcasts from other apps away from these receivers, while older releases only offer the
	 * two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	/**
	 * Carries the cache file name in EXTRA_FILENAME; used for cancelled saves and loads, not for
	 * downloads.
	 */
	final void broadcastCancelled(String fileName)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AudioCacheService.BROADCAST_ACTION_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * Sends BROADCAST_ACTION_ERROR with an empty EXTRA_FILE; callers that have a message or an
	 * item name build their own intent instead.
	 */
	final void broadcastError()
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE, "");
		sendBroadcast(broadcastIntent);		
	}
	


	/**
	 * Starts AudioCacheLoader for the named file; the new map arrives in AudioCacheLoaderReceiver.
	 * A repeat request for loadingFile is ignored, but loadedFile is not checked, so asking for
	 * the file already loaded loads it again.
	 */
	final void loadCache(String filename)
	{
		if(filename != null && filename.length() > 0)
		{
			if(cache != null)
			{
				if(!filename.equals(loadingFile))
				{			
					final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
					loaderIntent.putExtra(EXTRA_FILENAME, filename);
					
					loading = true;
					loadingFile = filename;
					
					startService(loaderIntent);
					
					// make sure to clear any pending file that's pointing to the same file
					if(filename.equals(pendingFile))
						pendingFile = "";
				}
			}
		}		
	}
	
	
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;		
	}

	/**
	 * Each setter from here on forwards to the current cache and does nothing once onDestroy has
	 * set the cache to null.
	 */
	@Override
	public final void setProgress(final String itemName, final int progress)
	{
		if(cache != null)
			cache.setProgress(itemName, progress);
	}

	@Override
	public final void setItemState(final String itemName, final int progress, final CacheState status)
	{
		if(cache != null)
			cache.setItemState(itemName, progress, status);
	}

	@Override
	public final void setStatus(final String itemName, final CacheState status)
	{
		if(cache != null)
			cache.setStatus(itemName, status);
	}
	
	@Override
	public final void setPath(final String itemName, final String path)
	{
		if(cache != null)
			cache.setPath(itemName, path);
	}

	@Override
	public final void setDownloaded(final String itemName, final boolean downloaded)
	{
		if(cache != null)
			cache.setDownloaded(itemName, downloaded);
	}

	/**
	 * The getters from here on return defaults while the cache is null: false, CacheState.NONE, ""
	 * or CacheItem.empty().
	 */
	@Override
	public final boolean hasItem(final String itemName)
	{
		final boolean ret;
		if(cache != null)
			ret = cache.hasItem(itemName);
		else
			ret = false;
		return ret;
	}

	@Override
	public final boolean isDownloaded(final String itemName)
	{
		final boolean ret;
		if(cache != null)
			ret = cache.isDownloaded(itemName);
		else
			ret = false;
		return ret;
	}

	@Override
	public final CacheState getStatus(final String itemName)
	{
		final CacheState ret;
		if(cache != null)
			ret = cache.getStatus(itemName);
		else
			ret = CacheState.NONE;
		return ret;
	}

	@Override
	public final String getPath(final String itemName)
	{
		final String ret;
		if(cache != null)
			ret = cache.getPath(itemName);
		else
			ret = "";
		return ret;
	}

	@Override
	public final String getCacheDirectory()
	{
		final String ret;
		if(cache != null)
			ret = cache.getCacheDirectory();
		else
			ret = "";
		return ret;
	}

	@Override
	public final CacheItem getCacheItem(final String itemName)
	{
		final CacheItem ret;
		if(cache != null)
			ret = cache.getCacheItem(itemName);
		else
			ret = CacheItem.empty();
		return ret;
	}

	@Override
	public final String getTempPath(final String fileName)
	{
		final String ret;
		if(cache != null)
			ret = cache.getTempPath(fileName);
		else
			ret = "";
		return ret;
	}

	@Override
	public final String createPath(String fileName)
	{
		final String ret;
		if(cache != null)
			ret = cache.createPath(fileName);
		else
			ret = "";
		return ret;
	}
	
	/**
	 * Switches to the named cache file; filename must not be null, and an empty name is ignored.
	 * loadedFile changes only when the loader reports LOADED, not when a save or load begins.
	 */
	public final void selectCache(String filename)
	{
		if(filename.length() > 0)
		{
			// see if we have a loaded file
			if(loadedFile != null && loadedFile.length() != 0)
			{
				// see if it's the same file...
				if(!filename.equals(loadedFile))
				{
					// we're gonna need this when the previous file is done saving
					pendingFile = filename;
					
					// save what we're currently working on
					saveCache(loadedFile);
				}
				else
					pendingFile = "";	// empty the pending file
			}
			else // we don't have a file loaded, load the file that was passed in
			{
				// With nothing loaded there is nothing to save first, so the load starts at once.
				loadCache(filename);
			}
		}		
	}
	
	/**
	 * <p>Starts the download process by adding it to the queue and sending out notifications.</p>
	 * @param fileName File identifier, usually a URL.
	 * @return True if the task was started successfully, false otherwise.
	 */
	public final boolean startDownload(final String fileName, final boolean forceRefresh, final boolean playAfterDownload)
	{
		// Returns true once the item is either found already cached or handed to the downloader;
		// completion is reported later through FileDownloaderReceiver.
		final boolean ret;
		
		// make sure something's there
		if(cache != null && fileName != null && fileName.length() > 0)
		{
			// A downloaded flag alone is not trusted: if the recorded file no longer exists, the
			// code falls through and downloads it again. forceRefresh skips this shortcut
			// entirely.
			if(!forceRefresh && cache.isDownloaded(fileName))
			{
				// make sure it's really there...
				final String path = cache.getPath(fileName);
				if(new File(path).exists())
				{
					// The item is marked READY and BROADCAST_ACTION_ALREADY_IN_CACHE carries the
					// existing path and the autoplay flag, so callers can carry on as if the
					// download had just finished.
					cache.setStatus(fileName, CacheState.READY);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_ACTION_ALREADY_IN_CACHE);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FROM_URI, fileName);
					broadcastIntent.putExtra(EXTRA_TO_PATH, path);
					broadcastIntent.putExtra(EXTRA_AUTOPLAY, playAfterDownload);
					sendBroadcast(broadcastIntent);
					
					ret = true;
					
					return ret;
				}
			}
			
			// Without external storage the method returns false and leaves the cache untouched.
			if(AudioCacheSettings.isExternalStorageAvailable())
			{
				// update the cache
				cache.setStatus(fileName, CacheState.QUEUED);

				// create a directory if one doesn't exist
				new File(cache.getCacheDirectory()).mkdirs();
				
				// create a path
				final String path = cache.createPath(fileName);
				// The path is stored before the downloader starts, so getPath already reports the
				// target while the download runs, and EXTRA_TO_PATH below is read back from the
				// cache.
				cache.setPath(fileName, path);
				
				// start downloading
				final Intent downloaderIntent = new Intent(this, FileDownloader.class); 
				downloaderIntent.putExtra(EXTRA_FROM_URI, fileName);
				downloaderIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fileName));
				downloaderIntent.putExtra("com.weltavik.sdfasfawetqads.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra(EXTRA_AUTOPLAY, playAfterDownload);
				// OVERWRITE follows forceRefresh.
				downloaderIntent.putExtra("com.weltavik.sdfasfawetqads.extra.OVERWRITE", forceRefresh);
				final ArrayList<String> unacceptableMimetypes = new ArrayList<String>();
				unacceptableMimetypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.weltavik.sdfasfawetqads.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);
				
				// The download itself runs in FileDownloader, and its DOWNLOADING, DOWNLOADED,
				// CANCELLED and ERROR broadcasts come back to FileDownloaderReceiver.
				startService(downloaderIntent);

				ret = true;
			}
			else // no external storage
			{
				ret = false;
			}
		}
		else // nothing's there!
		{
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * <p>Cancels the download process by sending an intent to the appropriate service.</p>
	 * @param fileName Explicit audio file name.
	 */
	public final void cancelDownload(final String fileName)
	{
		// make sure something's there
		if(cache != null && fileName != null && fileName.length() > 0)
		{
			// pending?
			final CacheState status = cache.getStatus(fileName);
			if(status == CacheState.QUEUED)
			{
				// queued downloads are left as they are
			}
			else if(status == CacheState.DOWNLOADING)
			{
				// send task to the download service
				final Intent cancelDownloadIntent = new Intent("com.weltavik.sdfasfawetqads.FileDownloader.action.CANCEL", null,
		                getApplicationContext(), FileDownloader.class);
				// Only an item in DOWNLOADING gets a cancel intent; the item is keyed by its
				// source name, and the downloader's CANCELLED broadcast later sets the state
				// through FileDownloaderReceiver.
				cancelDownloadIntent.putExtra(EXTRA_FROM_URI, fileName);
				startService(cancelDownloadIntent);
			}
		}
		
	}
	
	/**
	 * <p>Deletes the file from the file system and the internal map.</p>
	 * 
	 * @param fromUri File to delete.
	 * @return True if the command returned successfully, false otherwise;
	 */
	public final boolean deleteCachedFile(final String fromUri)
	{
		// Returns true whenever storage is available and the item is flagged downloaded, even when
		// the path is empty or the deletion is still running; the real outcome arrives as
		// BROADCAST_ACTION_DELETED or BROADCAST_ACTION_ERROR.
		final boolean ret;
		if(cache != null && fromUri != null && fromUri.length() > 0)
		{
			if(AudioCacheSettings.isExternalStorageAvailable() && cache.isDownloaded(fromUri))
			{
				final String path = cache.getPath(fromUri);
				
				if(path != null && path.length() > 0)
				{
					final File file = new File(path);
					if(file.exists())
					{
						// Called once DeleteFileTask finishes. On success it clears the downloaded
						// flag and resets the state to READY; on failure it formats
						// R.string.unable_to_delete_file with the path and broadcasts it with the
						// item name.
						final DeleteFileTask.DeleteResultListener listener = new DeleteFileTask.DeleteResultListener()
						{
							@Override
							public void onDeleteFinished(boolean result)
							{
								if(result)
								{
									cache.setDownloaded(fromUri, false);
									cache.setStatus(fromUri, CacheState.READY);
									
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_ACTION_DELETED);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
									broadcastIntent.putExtra(EXTRA_TO_PATH, path);
									sendBroadcast(broadcastIntent);
								}
								else
								{
									final String errorMessage = getString(R.string.unable_to_delete_file, path);
									
									final Intent broadcastIntent = new Intent();
									broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
									broadcastIntent.putExtra(EXTRA_FILE, fromUri);
									sendBroadcast(broadcastIntent);
								}
							}
							
						};
						
						final DeleteFileTask task = new DeleteFileTask(listener);
						// The method returns before this task reports, so the cache still shows
						// the item as downloaded until the listener runs.
						task.execute(new String[]{path});
					}
					else
					{
						// A file that is already gone only has its flag and state reset; no
						// DELETED broadcast is sent in this case.
						cache.setDownloaded(fromUri, false);
						cache.setStatus(fromUri, CacheState.READY);
					}
				}
				
				ret = true;
			}
			else // no media or not downloaded
				ret = false;
		}
		else // empty file name!
			ret = false;
		return ret;
	}

	// Other names the screens call the members above by.

	public final void setState(final String itemName, final CacheState status)
	{
		// Each alias from here to the end of this group forwards to the member named in its body,
		// so it shares that member's checks and null-cache defaults.
		setStatus(itemName, status);
	}

	public final boolean contains(final String itemName)
	{
		return hasItem(itemName);
	}

	public final boolean isCached(final String itemName)
	{
		return hasItem(itemName);
	}

	public final CacheItem getItem(final String itemName)
	{
		return getCacheItem(itemName);
	}

	public final CacheItem get(final String itemName)
	{
		return getCacheItem(itemName);
	}

	public final String getCacheFilePath(final String itemName)
	{
		return getPath(itemName);
	}

	public final String getCachedFilePath(final String itemName)
	{
		return getPath(itemName);
	}

	public final void setCached(final String itemName, final boolean downloaded)
	{
		setDownloaded(itemName, downloaded);
	}

	public final boolean download(final String fileName, final boolean forceRefresh, final boolean playAfterDownload)
	{
		return startDownload(fileName, forceRefresh, playAfterDownload);
	}

	public final boolean delete(final String fromUri)
	{
		return deleteCachedFile(fromUri);
	}

	/**
	 * All four position setters store the same value through setProgress, so a later call to any
	 * of them overwrites an earlier one.
	 */
	public final void setResumePosition(final String itemName, final int progress) { setProgress(itemName, progress); }
	public final void setSavedPosition(final String itemName, final int progress) { setProgress(itemName, progress); }
	public final void setPlaybackPosition(final String itemName, final int progress) { setProgress(itemName, progress); }
	public final void setSeekPosition(final String itemName, final int progress) { setProgress(itemName, progress); }

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder(this);
	}

	@Override
	public void onCreate()
	{
		// The static AudioCacheMap.EMPTY is handled like null and replaced with a fresh map before
		// the listener is attached.
		if(cache == null ||	cache == AudioCacheMap.EMPTY)
		    	cache = new AudioCacheMap();
		// Every status change in the cache becomes a STATUS_CHANGE broadcast and is then passed to
		// the outside listener, if one is set.
		cache.setListener(new CacheSession.CacheListener()
		{
			@Override
			public void onStatusChanged(final String itemName, final CacheState state)
			{
				broadcastStatus(itemName, state);
				if(AudioCacheService.this.listener != null)
					AudioCacheService.this.listener.onStatusChanged(itemName, state);
				
			}
			
		});

	    
	    // make sure we're registered only once...
	    if(downloaderReceiver == null)
	    {
		    // Each receiver is created and registered only while its field is null, and onDestroy
		    // sets the fields back to null, so a receiver is never registered twice.
		    final IntentFilter audioCacheIntentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.FileDownloader.broadcast.DOWNLOADED");
		    audioCacheIntentFilter.addAction("com.weltavik.sdfasfawetqads.FileDownloader.broadcast.DOWNLOADING");
		    audioCacheIntentFilter.addAction("com.weltavik.sdfasfawetqads.FileDownloader.broadcast.CANCELLED");
		    audioCacheIntentFilter.addAction("com.weltavik.sdfasfawetqads.FileDownloader.broadcast.ERROR");
		    audioCacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    downloaderReceiver = new FileDownloaderReceiver();
		    if(downloaderReceiver != null)
			    registerAppReceiver(downloaderReceiver, audioCacheIntentFilter);
	    }
	    
	    // make sure we're registered only once...
	    if(saverReceiver == null)
	    {
	    	final IntentFilter audioCacheSaverIntentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.AudioCacheSaver.broadcast.SAVED");
	    	audioCacheSaverIntentFilter.addAction("com.weltavik.sdfasfawetqads.AudioCacheSaver.broadcast.CANCELLED");
	    	audioCacheSaverIntentFilter.addAction("com.weltavik.sdfasfawetqads.AudioCacheSaver.broadcast.ERROR");
	    	audioCacheSaverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	saverReceiver = new AudioCacheSaverReceiver();
		    if(saverReceiver != null)
		    {
			    registerAppReceiver(saverReceiver, audioCacheSaverIntentFilter);
			    
			    // Save and load state are reset together with their receivers, so stale names
			    // cannot block the first request.
			    saving = false;
			    savingFile = "";
		    }
	    }
	    
	    // make sure we're registered only once...
	    if(loaderReceiver == null)
	    {
	    	final IntentFilter audioCacheLoaderIntentFilter = new IntentFilter("com.weltavik.sdfasfawetqads.AudioCacheLoader.broadcast.LOADED");
	    	audioCacheLoaderIntentFilter.addAction("com.weltavik.sdfasfawetqads.AudioCacheLoader.broadcast.CANCELLED");
	    	audioCacheLoaderIntentFilter.addAction("com.weltavik.sdfasfawetqads.AudioCacheLoader.broadcast.ERROR");
	    	audioCacheLoaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    	loaderReceiver = new AudioCacheLoaderReceiver();		    
		    if(loaderReceiver != null)
		    {
			    registerAppReceiver(loaderReceiver, audioCacheLoaderIntentFilter);

			    loading = false;
			    loadingFile = "";
		    }
	    }

	}
	
	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save request, so this service does not
		// receive the saver's reply to it.
		if(downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if(saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			
			saving = false;
			savingFile = "";
		}
		
		if(loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			
			loading = false;
			loadingFile = "";
		}

		// save before dying...
		saveCache(loadedFile);
		
		// saveCache has already put the current map into the saver intent; after that the listener
		// is detached and the cache dropped, so later CacheSession calls return the defaults.
		if(cache != null)
			cache.setListener(null);
		cache = null;
		
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks Android to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action string; an unrecognised action does nothing and still returns
		// START_NOT_STICKY.
		final String intentAction = intent.getAction();
		
		if(intentAction.equals(ACTION_START))
		{
			// nothing to do
		}
		else if(intentAction.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty name falls back to a fixed default cache file name, used the same
			// way for save and load.
			if(filename == null || filename.length() == 0)
				filename = "com.weltavik.sdfasfawetqads_cache.dat";
			saveCache(filename);
		}
		else if(intentAction.equals(ACTION_LOAD_CACHE))
		{			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0)
				filename = "com.weltavik.sdfasfawetqads_cache.dat";
			loadCache(filename);
		}
		else if(intentAction.equals(ACTION_SET_ITEM))
		{
			// nothing to do
		}
		
		else if(intentAction.equals(ACTION_DOWNLOAD))
		{
			// The OVERWRITE extra maps to forceRefresh, and both flags default to false when
			// absent.
			startDownload(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra("com.weltavik.sdfasfawetqads.extra.OVERWRITE", false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
		}
		else if(intentAction.equals(ACTION_DELETE))
		{
			deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
		}
		
		// START_NOT_STICKY means the system does not restart the service with a null intent after
		// killing it.
		return Service.START_NOT_STICKY;
	}	

}
