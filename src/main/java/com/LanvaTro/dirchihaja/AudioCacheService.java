/*
 * An Android service that owns the current map of cached audio items, keyed by source URI, and
 * sends the real work to four other services by intent: FileDownloader fetches files,
 * AudioCacheSaver writes a map to storage, AudioCacheLoader reads one, and AudioCacheUpdater
 * records downloads in cache files that are not current. Their results come back as local
 * broadcasts to four inner receivers registered in onCreate. Those receivers update audioCache,
 * the pending set and the foreground counter, then re-broadcast the outcome under
 * AudioCache.broadcast actions. The service decides whether a save is needed by comparing
 * lastRequestTime with lastSaveTime. A static registry lets other components look up maps by cache
 * filename.
 */
package com.LanvaTro.dirchihaja;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach it through the ServiceBinder returned by onBind and use it as a
 * CacheController. Every item accessor delegates to audioCache and falls back to an empty value
 * when it is null, which only happens after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController {
	/**
	 * The size argument given to every AudioCacheMap this class creates, passed through
	 * getDefaultCacheSize().
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Maps a cache filename to its in-memory map and is shared by every instance in the process.
	 * It is created lazily in registerCache. A ConcurrentHashMap accepts no null keys or values,
	 * so registerCache removes the entry rather than storing a null cache.
	 */
	private static Map<String,AudioCacheMap> cacheRegistry;

	/**
	 * The map for currentFilename. setCurrentFile and the merge-and-delete branch replace it, and
	 * onDestroy sets it to null.
	 */
	private AudioCacheMap audioCache;

	/**
	 * Every item status change sets this field, and so do completed loads and merges.
	 */
	private long lastRequestTime;
	/**
	 * Set only when the saver reports SAVED for savingFilename, to the time that save started, so
	 * changes made while it ran stay unsaved. hasUnsavedChanges compares the two times; for
	 * example, request 1000 and save 900 means the map needs saving.
	 */
	private long lastSaveTime;
	/** When the save of savingFilename started. */
	private long saveStartTime;
	/**
	 * The file the saver is writing, or "" when no save is in progress. It blocks duplicate saves,
	 * and saver results for any other name are ignored.
	 */
	private String savingFilename;
	/**
	 * The file the loader is reading, or "" when idle. loadFile skips a repeat request, and loader
	 * CANCELLED, FILE_NOT_FOUND and ERROR results are honoured only for this name.
	 */
	private String loadingFilename;
	/**
	 * Each saver result handler loads this file once the save ends, then resets it to "".
	 */
	private String queuedFilename;
	/**
	 * The empty string means no file has been selected yet. selectFile treats that as the first
	 * selection and loads instead of saving first.
	 */
	private String currentFilename = "";

	/* Number of active downloads; when this reaches 0 we call stopForeground() */
	private int activeDownloads;
	/**
	 * Fetched in onCreate and used to push progress updates to the download notification.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so later setContentText and setProgress
	 * calls change this shared builder.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/** Receiver that handles the result of downloads. */
	private FileDownloaderReceiver downloaderReceiver;
	/** Receiver that handles the result of saving operations. */
	private AudioCacheSaverReceiver saverReceiver;
	/** Receiver that handles the result of loading operations. */
	private AudioCacheLoaderReceiver loaderReceiver;
	/** Receiver that handles the result of cache updating operations. */
	private AudioCacheUpdaterReceiver updaterReceiver;
	/** Local broadcast manager */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Keys of downloads this service is tracking. Handlers set it back to null whenever it
	 * empties, so every reader must allow for null.
	 */
	private Set<String> pendingDownloads;

	/* Listeners */
	private CacheController.CacheStatusListener statusListener;
	/**
	 * Optional extra listener. statusListener forwards each change to it after broadcasting, but
	 * only when it is non-null.
	 */
	private CacheController.CacheStatusListener listener;

	/**
	 * Attached to every map this service creates or adopts. It turns each deletion result into a
	 * DELETED broadcast, or an ERROR broadcast carrying a localized message.
	 */
	private AudioCacheMap.FileDeleteListener fileDeleteListener =
			new AudioCacheMap.FileDeleteListener() {
		@Override
		public final void onFileDeleted(String key, String filename, boolean success) {
			if (success) {
				broadcastDeleted(key, filename);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
			}
		}
	};
	
	/**
	 * Runs before onCreate, so it only builds plain objects. The map created here gets its
	 * statusListener in onCreate, after localBroadcastManager exists, because statusListener would
	 * fail on a null manager.
	 */
	public AudioCacheService() {
		super();
		audioCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
		currentFilename = "";

		queuedFilename = "";
		activeDownloads = 0;

		// Any item change bumps lastRequestTime, which marks the map as unsaved. It then sends
		// STATUS_CHANGE with the state's enum name and the key.
		statusListener = new CacheController.CacheStatusListener() {
			@Override
			public final void onStatusChanged(final String key, final CacheItem.CacheState status) {
				// All changes to the cache update the last-received request time
				lastRequestTime = System.currentTimeMillis();
				// Broadcast an intent that the cache status has changed
				Intent intent = new Intent();
				intent.setAction("com.LanvaTro.dirchihaja.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.LanvaTro.dirchihaja.extra.STATUS", status.name());
				intent.putExtra("com.LanvaTro.dirchihaja.extra.FILE", key);
				localBroadcastManager.sendBroadcast(intent);
				if (listener != null) {
					listener.onStatusChanged(key, status);
				}
			}
		};
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this instance is returned for every bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/** Returns the default cache size. */
	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}
	
	/**
	 * Each call increments the counter and posts the same notification id that progress updates
	 * use. The result handlers decrement the counter and call stopForeground only when it reaches
	 * 0.
	 */
	private void startDownloadForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * An empty or null filename is ignored. A non-null cache replaces any earlier entry for that
	 * name, and a null cache removes it.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if ((filename==null) || (filename.length()<=0)) {
			return;
		}
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<String,AudioCacheMap>();
		}
		if (cacheRegistry == null) {
			return;
		}
		if (cache != null) {
			cacheRegistry.put(filename, cache);
		} else {
			cacheRegistry.remove(filename);
		}
	}
	
	/**
	 * Returns null for an empty name, for a registry not yet created, or for an unknown file.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap cache = null;
		if ((filename!=null) && (filename.length()>0)) {
			if (cacheRegistry != null) {
				cache = cacheRegistry.get(filename);
			}
		}
		return cache;
	}

	/**
	 * Writes a true flag under "notfound_" plus the filename into the private "AudioCacheService"
	 * preferences. mergeAndDeleteFile reads the same key to skip that file from then on. apply()
	 * commits in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename==null) || (filename.length()<=0)) {
			return;
		}
		SharedPreferences prefs =
				context.getSharedPreferences(
						"AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean(
						"notfound_"+filename,
						true);
				editor.apply();
			}
		}
		
	}
	
	/** Saves the specified cache to permanent storage. */
	private void startSaver(String filename, AudioCacheMap cache) {
		// The saver is handed only the filename, so the map is registered under that name first,
		// which lets the saver find it with getCache.
		if ((filename==null) || (filename.length()<=0)) {
			return;
		}
		if (cache == null) {
			return;
		}
		// A save of the same name stays in flight until the saver receiver clears savingFilename,
		// so a second request is dropped.
		if (filename.equals(savingFilename)) {
			// Already saving this file, ignore this request
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);

		registerCache(filename, cache);
		
		intent.putExtra("com.LanvaTro.dirchihaja.extra.FILENAME", filename);

		// Set before the service starts, so a request arriving before the result is recognised as
		// a duplicate.
		savingFilename = filename;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Starts loading the specified cache file unless it is already being loaded.
	 */
	final void loadFile(String filename) {
		// The loader reports back to AudioCacheLoaderReceiver. A plain LOADED result is applied
		// only while the filename is still currentFilename.
		if ((filename==null) || (filename.length()<=0)) {
			return;
		}
		if (filename.equals(loadingFilename)) {
			// already loading this file, no need to load again
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra("com.LanvaTro.dirchihaja.extra.FILENAME", filename);

		loadingFilename = filename;
		startService(intent);
		// Clearing the queue entry keeps a save result handler from starting the same load a
		// second time.
		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}

	/** Sets the file to use for storing and loading cache data. */
	public final void selectFile(String filename) {
		// The order matters: the old map is registered and saved under its old name before the
		// switch. Example: with current "a", selecting "b" registers and saves "a", then calls
		// setCurrentFile("b", false).
		if (filename.length() <= 0) {
			return;
		}
		
		if (audioCache != null) {
			if (filename.equals(currentFilename)) {
				// already selected this file, no need to select again
				return;
			}

			if ((currentFilename==null) || (currentFilename.length()<=0)) {
				// On initial load, load the new cache instead of saving the new cache over
				// default data.
				setCurrentFile(filename, true);
				return;
			}

			// Keeping the old map registered lets a later switch back to "a" reuse it through
			// getCache instead of reloading it.
			registerCache(currentFilename, audioCache);
			saveCache(currentFilename);
		}
		setCurrentFile(filename, false);
	}
	
	/** Sets the current working file. */
	private void setCurrentFile(String filename, boolean newCache) {
		// With no registered map, an empty map is created, registered and loaded. The loader's
		// LOADED result then calls setCurrentFile(filename, true), which finds that same
		// registered map.
		AudioCacheMap cache = getCache(filename);
		if (cache == null) {
			audioCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
			audioCache.statusListener = statusListener;
			registerCache(filename, audioCache);
			loadFile(filename);
		} else {
			cache.deleteListener = fileDeleteListener;
			cache.statusListener = statusListener;
			// The current items are merged into a different existing map only when newCache is
			// true. The identity check stops a map from merging into itself.
			if (newCache && (audioCache!=null) && (cache!=audioCache)) {
				cache.merge(audioCache);
			}
			audioCache = cache;
		}

		currentFilename = filename;
	}

	/** Saves the current cache if it has been modified. */
	private void saveCurrentCache() {
		// Starts the saver only when a status change or load happened after the last confirmed
		// save.
		if (hasUnsavedChanges()) {
			startSaver(currentFilename, audioCache);
		}
	}

	/** Saves the specified cache to permanent storage. */
	private void saveCache(String filename) {
		// Always saves the current map, even when filename differs from currentFilename, as
		// SAVE_CACHE with an explicit filename allows.
		startSaver(filename, audioCache);
	}

	/** Returns the directory of the current cache. */
	@Override
	public final String getCacheDirectory() {
		// Returns "" when the map is gone after onDestroy.
		if (audioCache==null) {
			return "";
		}
		
		return audioCache.getDirectory();
	}

	/**
	 * Queues a download of the specified file into the cache, unless it is already
	 * pending or already in the cache.
     */
	@Override
	public final boolean download(final String key, boolean overwrite, final boolean loadIntoPlayer,
	                              final PendingIntent autoplayIntent) {
		// A key already tracked returns true without starting a second download. It returns true
		// when the file is already on disk or a download was queued, and false for an empty key, a
		// missing map or no network.
		if (isPendingDownload(key)) {
			// Already in the queue
			return true;
		}

		if ((audioCache==null) || (key==null) || (key.length()<=0)) {
			return (false);
		}

		// The saved flag is checked against the real file. If the file has vanished, the request
		// falls through and downloads it again.
		if (!overwrite && audioCache.isSaved(key)) {
			// File already exists and overwrite is false
			String filename = audioCache.getFilePath(key);
			if (new File(filename).exists()) {
				// Mark it as ready and broadcast the fact it is in the cache
				audioCache.setState(key, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(key, filename);
				return true;
			}
		}
		
		// Network is checked after the on-disk case, so files already cached are still reported
		// while offline.
		if (!NetworkUtils.isAvailable()) {
			return (false);
		}

		// QUEUED is set before the downloader starts because cancelDownload acts only on QUEUED or
		// DOWNLOADING items.
		audioCache.setState(key, CacheItem.CacheState.QUEUED);

		// Make sure the cache directory exists
		File dir = new File(audioCache.getDirectory());
		// mkdirs returns false when the directory already exists, and its result is not needed
		// here.
		dir.mkdirs();

		// The item's filename is stored first because getFilePath(key) below builds the target
		// path from it.
		String filename = audioCache.createFilename(key);
		audioCache.setFilename(key, filename);

		Intent intent = new Intent(this, FileDownloader.class);

		intent.putExtra("com.LanvaTro.dirchihaja.extra.FROM_URI", key);

		intent.putExtra("com.LanvaTro.dirchihaja.extra.TO_PATH", audioCache.getFilePath(key));
		intent.putExtra("com.LanvaTro.dirchihaja.extra.ACCEPT_HEADER", "audio/*");

		intent.putExtra("com.LanvaTro.dirchihaja.extra.AUTOPLAY", loadIntoPlayer);
		// Records which cache file was current when the download began. FileDownloaderReceiver
		// compares it with currentFilename to decide between the current map and
		// AudioCacheUpdater.
		intent.putExtra("com.LanvaTro.dirchihaja.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.LanvaTro.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());

		if (autoplayIntent != null) {
			intent.putExtra("com.LanvaTro.dirchihaja.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		
		intent.putExtra("com.LanvaTro.dirchihaja.extra.OVERWRITE", false);
		
		// Sent to the downloader as the list of MIME types it is told not to accept; here the list
		// holds only text/html.
		ArrayList<String> unacceptableTypes = new ArrayList<String>();
		unacceptableTypes.add("text/html");
		intent.putStringArrayListExtra(
				"com.LanvaTro.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        startDownloadForeground(getNotificationBuilder().setContentText("").build());
		startService(intent);

		// The key is tracked after the downloader starts. Result handlers use this membership to
		// decide whether to decrement activeDownloads.
		addPendingDownload(key);

		return (true);
	}

	/** Sets an item's size in bytes. */
	@Override
	public final void setItemSize(final String key, int sizeInBytes) {
		if ( audioCache !=null) {
			audioCache.setSize(key, sizeInBytes);
		}
	}

	/** Sets an item's state and size. */
	@Override
	public final void setItemStateAndSize(
			final String key, int sizeInBytes, CacheItem.CacheState state) {
		if ( audioCache !=null) {
			audioCache.setStateAndSize(key, sizeInBytes, state);
		}
	}

	/** Sets an item's state. */
	@Override
	public final void setItemState(final String key, CacheItem.CacheState state) {
		if ( audioCache !=null) {
			audioCache.setState(key, state);
		}
	}

	/** Sets an item's saved flag. */
	@Override
	public final void setItemSaved(final String key, boolean saved) {
		if ( audioCache !=null) {
			audioCache.setSaved(key, saved);
		}
	}

	/** Downloads the specified file into the cache, or just reports it if it's
	 * already in the cache.
	 */
	public final boolean downloadFile(final String key) {
		// Never overwrites an existing file and never starts playback.
		return download(key, false, false, null);
	}
	
	/** Asks the loader to merge the specified cache file into the current cache and delete
	 * the file, unless it is marked as not found or is the current file.
	 */
	public final void mergeAndDeleteFile(String filename) {
		// Names marked not found are skipped so a missing file is not requested again and again.
		// The current file is skipped too, because merging it into itself means nothing.
		if (filename.length()<=0) {
			return;
		}
		boolean notFound = false;
		if (filename.length()>0) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_"+filename, false);
			}
		}
		if (notFound) {
			return;
		}
		if (filename.equals(currentFilename)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheLoader.class);

		intent.putExtra("com.LanvaTro.dirchihaja.extra.FILENAME", filename);
		// The flag sends the loader's LOADED result into the merge branch of
		// AudioCacheLoaderReceiver instead of the normal load path.
		intent.putExtra("com.LanvaTro.dirchihaja.extra.MERGE_AND_DELETE", true);

		startService(intent);
	}

	/** Deletes an item's file from the cache, clears its saved flag and marks it as ready. */
	public final boolean deleteFile(final String key) {
		// Returns false when there is no map, the key is empty or the item is not saved. Otherwise it returns true at once, even though the delete runs
		// asynchronously and its outcome arrives by broadcast.
		if ((audioCache == null) || (key == null) || (key.length() <= 0)||
				!audioCache.isSaved(key) ) {
			return false;
		}

		final String path = audioCache.getFilePath(key);
		// An empty path returns true with no change to the item.
		if ((path != null) && (path.length() > 0)) {
			if (new File(path).exists()) {
				AsyncFileDeleter deleter =
						new AsyncFileDeleter( new AsyncFileDeleter.DeleteCallback() {
					@Override
					public final void onResult(boolean deleted) {
						if (deleted) {
							audioCache.setSaved(key, false);
							audioCache.setState(key, CacheItem.CacheState.READY);
							broadcastDeleted(key, path);
						} else {
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					}
				});
				deleter.execute(path);
			} else {
				// The file is already gone, so the flags are cleared without a DELETED broadcast.
				audioCache.setSaved(key, false);
				audioCache.setState(key, CacheItem.CacheState.READY);
			}
		}
		return (true);
	}

	/** Cancels a queued or active download. */
	public final void cancelDownload(final String key) {
		// Cleanup is not done here. It happens when FileDownloader sends CANCELLED back to
		// FileDownloaderReceiver.
		if ((audioCache==null) || (key==null) || (key.length()<=0)) {
			return;
		}

		CacheItem.CacheState state = audioCache.getState(key);
		// Items in any other state are ignored, so cancelling a finished download does nothing.
		if ((state==CacheItem.CacheState.QUEUED) || (state==CacheItem.CacheState.DOWNLOADING)) {
			Intent intent = new Intent(
					"com.LanvaTro.dirchihaja.FileDownloader.action.CANCEL", null, getApplicationContext(),
					FileDownloader.class);
			intent.putExtra("com.LanvaTro.dirchihaja.extra.FROM_URI", key);
			intent.putExtra("com.LanvaTro.dirchihaja.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.LanvaTro.dirchihaja.extra.AUDIO_CACHE_FILENAME", currentFilename);

			startService(intent);
		}
	}
	
	/** Send a local broadcast that the specified file is in the cache and can be used. */
	private void broadcastAlreadyInCache(String key, String filename) {
		// The key travels as FROM_URI and the local path as TO_PATH, the same layout the
		// DOWNLOADED and DELETED broadcasts use.
		Intent intent = new Intent();
		intent.setAction("com.LanvaTro.dirchihaja.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanvaTro.dirchihaja.extra.FROM_URI", key);
		intent.putExtra("com.LanvaTro.dirchihaja.extra.TO_PATH", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Send a local broadcast that the specified file has been downloaded. */
	final void broadcastDownloaded(String key, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.LanvaTro.dirchihaja.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanvaTro.dirchihaja.extra.FROM_URI", key);
		intent.putExtra("com.LanvaTro.dirchihaja.extra.TO_PATH", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Send a local broadcast that the specified file has been deleted. */
	final void broadcastDeleted(String key, String filename) {
		Intent intent = new Intent();
		intent.setAction("com.LanvaTro.dirchihaja.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanvaTro.dirchihaja.extra.FROM_URI", key);
		intent.putExtra("com.LanvaTro.dirchihaja.extra.TO_PATH", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Send a local broadcast that the specified cache file has been loaded. */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.LanvaTro.dirchihaja.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanvaTro.dirchihaja.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Send a local broadcast that an error has occurred. */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.LanvaTro.dirchihaja.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries an empty FILE extra and no message, unlike broadcastErrorMessage, which sends
		// the key and a message.
		intent.putExtra("com.LanvaTro.dirchihaja.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Send a local broadcast that an error has occurred, with the file and a message
	 * describing the error.
	 */
	final void broadcastErrorMessage(final String filename, final String message) {
		Intent intent = new Intent();
		intent.setAction("com.LanvaTro.dirchihaja.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.LanvaTro.dirchihaja.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.LanvaTro.dirchihaja.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	 /** Send a local broadcast that the operation on the specified file was cancelled. */
	 final void broadcastCancelled(String filename) {
		 Intent intent = new Intent();
		 intent.setAction("com.LanvaTro.dirchihaja.AudioCache.broadcast.CANCELLED");
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.putExtra("com.LanvaTro.dirchihaja.extra.FILENAME", filename);
		 localBroadcastManager.sendBroadcast(intent);
	 }

	 /** true if a download of this file is pending */
	 final boolean isPendingDownload(String key) {
		 // Returns false for a null key or while the set is null, which happens after it empties.
		 return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
	 }
	
	/** Adds a pending download to the set. */
	private void addPendingDownload(String key) {
		// The set is created lazily because the handlers reset it to null whenever it becomes
		// empty.
		if (pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	 /** true if the indicated file is saved in the cache */
	 @Override
	 public final boolean isFileAvailable(String key) {
		 // Reports only the saved flag. Unlike download, it does not check that the file exists.
		 if ( audioCache !=null) {
			 return audioCache.isSaved(key);
		 }
		 return (false);
	 }

	/** true if the cache contains information about the indicated file */
	 @Override
	 public final boolean isCached(String key) {
		 if ( audioCache !=null) {
			 return audioCache.contains(key);
		 }
		 return (false);
	 }

	/** Gets the cache entry for the specified key. */
	public final CacheItem getItem(String key) {
		if ( audioCache !=null) {
			return audioCache.getItem(key);
		}
		// Without a map it returns CacheItem.empty() rather than null.
		return CacheItem.empty();
	}

	/** Gets the path of the specified file. */
	@Override
	public final String getFilePath(String key) {
		if ( audioCache !=null) {
			return audioCache.getFilePath(key);
		}
		return "";
	}

	/** Gets the item key associated with a filename. */
	@Override
	public final String getFileKey(String filename) {
		if ( audioCache !=null) {
			return audioCache.getKey(filename);
		}
		return "";
	}

	/** Returns true if changes have been made to the cache since it was last saved. */
	private boolean hasUnsavedChanges() {
		// The comparison is strict, so a change stamped in the same millisecond as the save counts
		// as saved.
		return (lastRequestTime > lastSaveTime);
	}

	/** Gets or creates the download notification builder. */
	private NotificationCompat.Builder getNotificationBuilder() {
		// Uses the "audio_cache" channel that onCreate creates on API 26 and above. The builder is
		// ongoing and alerts only once, so repeated progress posts stay silent.
		if (notificationBuilder==null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}
		return notificationBuilder;
	}

	@Override
    public void onCreate() {
		// localBroadcastManager must be set first because statusListener and all four
		// registrations below depend on it.
		super.onCreate();
		NetworkUtils.init(this);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel(
							"audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			// The channel uses low importance, is hidden on the lock screen, and shows no badge,
			// lights or vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
 			notificationManager.createNotificationChannel(channel);
		}
		
		// Replaces a missing map or the shared EMPTY map with a fresh one before the status
		// listener is attached.
		if ((audioCache==null) || (audioCache==AudioCacheMap.EMPTY)) {
			audioCache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
		}
		audioCache.statusListener = statusListener;
		
		// Registering the receiver to handle intents about downloads
		if (downloaderReceiver == null) {
			// Each registration is guarded by a null check so a receiver is never registered
			// twice.
			IntentFilter filter =
					new IntentFilter("com.LanvaTro.dirchihaja.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.LanvaTro.dirchihaja.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.LanvaTro.dirchihaja.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.LanvaTro.dirchihaja.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.LanvaTro.dirchihaja.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(
						downloaderReceiver, filter);
			}
		}

		// Registering the receiver to handle intents returning from the cache saver
		if (saverReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.LanvaTro.dirchihaja.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.LanvaTro.dirchihaja.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.LanvaTro.dirchihaja.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(
						saverReceiver, filter);
				// Clears any stale saving marker so new saves are not rejected as duplicates.
				savingFilename = "";
			}
		}
		
		// Registering the receiver to handle intents returning from the cache loader
		if (loaderReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.LanvaTro.dirchihaja.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.LanvaTro.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.LanvaTro.dirchihaja.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.LanvaTro.dirchihaja.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(
						loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		
		// Registering the receiver to handle intents returning from the cache updater
		if (updaterReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.LanvaTro.dirchihaja.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.LanvaTro.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.LanvaTro.dirchihaja.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(
						updaterReceiver, filter);
			}
		}
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved (Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds instead of onBind.
		return(true);
	}

	@Override
	public void onDestroy() {
		// Unregistering first stops late results from the helper services from touching the map
		// while it is torn down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Only starts the saver when there are unsaved changes.
		saveCurrentCache();

		if ( audioCache !=null) {
			// The map may live on in cacheRegistry, so its listeners are detached to stop it
			// calling back into this destroyed service.
			audioCache.statusListener = null;
			audioCache.deleteListener = null;
		}
		audioCache = null;

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// Each branch reads its own extras; an unknown action does nothing.
		if (action.equals("com.LanvaTro.dirchihaja.AudioCache.action.START")) {
			// Nothing to do; starting the service is enough
		
		} else if (action.equals("com.LanvaTro.dirchihaja.AudioCache.action.SAVE_CACHE")) {
			String filename =
					intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FILENAME");

			// A SAVE_CACHE or LOAD_CACHE request without a filename falls back to the current
			// file.
			if (((filename == null) || (filename.length() <= 0)) &&
					(currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			
			// With ONLY_IF_CHANGED set, the save is skipped when nothing changed. Example:
			// lastRequestTime 500 and lastSaveTime 700 means no save.
			if (intent.getBooleanExtra("com.LanvaTro.dirchihaja.extra.ONLY_IF_CHANGED", false) && !hasUnsavedChanges()) {
				// only save the cache file if it has been changed
			} else {
				saveCache(filename);
			}

		} else if (action.equals("com.LanvaTro.dirchihaja.AudioCache.action.LOAD_CACHE")) {
			String filename =
					intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FILENAME");

			if (((filename == null) || (filename.length() <= 0)) &&
					(currentFilename != null) && (currentFilename.length() > 0)) {
				filename = currentFilename;
			}

			loadFile(filename);

		} else if (action.equals("com.LanvaTro.dirchihaja.AudioCache.action.SET_ITEM")) {
			// Not handled

		} else if (action.equals("com.LanvaTro.dirchihaja.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FROM_URI");
			boolean overwrite =
					intent.getBooleanExtra("com.LanvaTro.dirchihaja.extra.OVERWRITE", false);
			boolean loadIntoPlayer =
					intent.getBooleanExtra("com.LanvaTro.dirchihaja.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(
					"com.LanvaTro.dirchihaja.extra.AUTOPLAY_INTENT");
			
			download(key, overwrite, loadIntoPlayer, autoplayIntent);

		} else if (action.equals("com.LanvaTro.dirchihaja.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FROM_URI");
			deleteFile(key);

		}

        // The service is not restarted after the system kills it.
        return START_NOT_STICKY;
	}

	/**
	 * Applies FileDownloader results to the current map when the download started under the
	 * current file, or when the current map already knows the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.AUDIO_CACHE_FILENAME");
			// isCurrent is false when the user switched cache files after the download started.
			boolean isCurrent = (cacheFilename != null) && cacheFilename.equals(currentFilename);

			if ("com.LanvaTro.dirchihaja.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if (isCurrent || audioCache.contains(key)) {
						String path = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.TO_PATH");
						audioCache.setState(key, CacheItem.CacheState.DOWNLOADING);
						// Adding the key again is harmless in a set, and it ensures a later
						// DOWNLOADED, CANCELLED or ERROR result for it decrements activeDownloads.
						addPendingDownload(key);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.LanvaTro.dirchihaja.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.LanvaTro.dirchihaja.extra.FROM_URI", key);
						downloadingIntent.putExtra("com.LanvaTro.dirchihaja.extra.TO_PATH", path);
						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

            if ("com.LanvaTro.dirchihaja.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if (isCurrent || audioCache.contains(key)) {
						String path = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.TO_PATH");

						// Marking the item saved before setting DOWNLOADED means listeners that
						// see the new state also see the file as available.
						audioCache.setSaved(key, true);
						audioCache.setState(key, CacheItem.CacheState.DOWNLOADED);

						boolean loadIntoPlayer =
								intent.getBooleanExtra("com.LanvaTro.dirchihaja.extra.AUTOPLAY",
										false);
						if (loadIntoPlayer) {
							// Start playback if an autoplay intent was supplied
							PendingIntent autoplayIntent =
									intent.getParcelableExtra(
											"com.LanvaTro.dirchihaja.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// no-op
								}
							}
						}

						// This must be read before the key is removed, because isPendingDownload
						// returns false afterwards.
						boolean releaseService = isCurrent || isPendingDownload(key);
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						// Example: two downloads give a count of 2. The first completion lowers it
						// to 1 and stays in the foreground; the second lowers it to 0, saves the
						// map and removes the notification. Clamping at 0 stops the count going
						// negative.
						if (releaseService) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
					
					// The download belongs to another cache file, so all its extras plus filename,
					// key and path go to AudioCacheUpdater. The updater's result returns through
					// AudioCacheUpdaterReceiver. The block above may also have run if the current
					// map holds the key.
					if (!isCurrent) {
						/* The download belongs to another cache file; let the updater
						 * record it there.
						 */
						String path = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.TO_PATH");
						if ((cacheFilename != null) && (cacheFilename.length() > 0) &&
							(key != null) && (key.length() > 0) &&
							(path != null) && (path.length() > 0)) {
							Intent msg = new Intent("com.LanvaTro.dirchihaja.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								msg.putExtras(intent.getExtras());
							}
							msg.putExtra("com.LanvaTro.dirchihaja.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							msg.putExtra("com.LanvaTro.dirchihaja.extra.KEY", key);
							msg.putExtra("com.LanvaTro.dirchihaja.extra.PATH", path);
							ContextCompat.startForegroundService(
									AudioCacheService.this, msg);
						}
					}
				}
				return;
            }

            if ("com.LanvaTro.dirchihaja.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if (isCurrent || audioCache.contains(key)) {
						long progress =
								intent.getLongExtra("com.LanvaTro.dirchihaja.extra.PROGRESS_BYTES", 0);
						long total =
								intent.getLongExtra("com.LanvaTro.dirchihaja.extra.TOTAL_BYTES", 0);

						String path = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.TO_PATH");
						// Show only the last path component in the notification
						String name = "";
						if (path != null) {
							name = path;
							int slash = name.lastIndexOf('/');
							if (slash < 0) {
								slash = name.lastIndexOf('\\');
							}
							if (slash >= 0) {
								name = name.substring(slash+1);
							}
						}

						// The byte counts are cast to int to fit setProgress. The shared builder
						// keeps this text and progress until the next download resets the text.
						Notification notification =
								getNotificationBuilder().setContentText(name)
										.setProgress((int) total, (int) progress, false)
										.build();
						// Using the same id as startForeground updates the foreground notification
						// in place.
						notificationManager.notify(
								R.id.audio_download_notification, notification);
					}
				}
				return;
            }

            if ("com.LanvaTro.dirchihaja.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if (isCurrent || audioCache.contains(key)) {
						// The state change alone reaches clients through statusListener's
						// STATUS_CHANGE broadcast. Tracking and foreground release then follow the
						// same rules as DOWNLOADED.
						audioCache.setState(key, CacheItem.CacheState.CANCELLED);

						if (isCurrent || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
				return;
            }

            if ("com.LanvaTro.dirchihaja.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FROM_URI");
				if ((key != null) && (key.length() > 0)) {
					if (isCurrent || audioCache.contains(key)) {
						audioCache.setState(key, CacheItem.CacheState.ERROR);
						String message = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.ERROR_MESSAGE");
						// With a message, an ERROR broadcast carrying the message is built here;
						// otherwise the generic broadcastError is sent.
						if ((message != null) && (message.length() > 0)) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.LanvaTro.dirchihaja.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.LanvaTro.dirchihaja.extra.ERROR_MESSAGE", message);
							errorIntent.putExtra("com.LanvaTro.dirchihaja.extra.FILE", key);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (isCurrent || isPendingDownload(key)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}

					}
				}
            }
        }
    }

	/**
	 * Accepts saver results only for savingFilename, so results for other files are ignored. Every
	 * outcome clears savingFilename and starts any queued load, but only SAVED advances
	 * lastSaveTime, so a cancelled or failed save leaves the changes unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public AudioCacheSaverReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.LanvaTro.dirchihaja.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename =
						intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FILENAME");
				if ((filename!=null) && filename.equals(savingFilename)) {
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.LanvaTro.dirchihaja.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.LanvaTro.dirchihaja.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";

					if ((queuedFilename!=null) && (queuedFilename.length()>0)) {
						// The queued load waits until the save ends, so a file is not read while
						// it is being written.
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
				return;
			}

			if ("com.LanvaTro.dirchihaja.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FILENAME");
				if ((filename!=null) && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					if ((queuedFilename!=null) && (queuedFilename.length()>0)) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}

				}
				return;
			}

			if ("com.LanvaTro.dirchihaja.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FILENAME");
				if ((filename!=null) && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if ((queuedFilename!=null) && (queuedFilename.length()>0)) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}

				}
			}
		}
	}

	/**
	 * Handles two kinds of LOADED result. A merge-and-delete result folds the current map into the
	 * map registered under that name, which then becomes current; a plain result is applied only
	 * to the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.LanvaTro.dirchihaja.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FILENAME");
				if ((filename!=null) && (filename.length()>0)) {
					if (intent.getBooleanExtra("com.LanvaTro.dirchihaja.extra.MERGE_AND_DELETE", false)) {
						boolean madeChange = false;
						if ((filename!=null) && (filename.length()>0) &&
								!filename.equals(currentFilename)) {
							/* Merge the current cache into the registered cache of that name,
							 * make it current and delete its stored file.
							 */
							AudioCacheMap cache = getCache(filename);
							// If no map is registered under that name, nothing changes and no
							// LOADED broadcast is sent.
							if (cache != null) {
								if (cache != null) {
									cache.deleteListener = fileDeleteListener;
									cache.statusListener = statusListener;
									if ((cache!=audioCache) && (audioCache!=null)) {
										cache.merge(audioCache);
									}
									audioCache = cache;
									// The merged map takes over the current filename's registry
									// slot, and the old name's entry is removed below.
									registerCache(currentFilename, audioCache);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the deleted file is looked for.
								File file = getFileStreamPath(filename);
								final String absPath = file.getAbsolutePath();
								if (file.exists()) {
									AsyncFileDeleter deleter =
											new AsyncFileDeleter(
													new AsyncFileDeleter.DeleteCallback() {
										@Override
										public final void onResult(boolean deleted) {
											// no-op
										}
									});
									deleter.execute(absPath);
								}
								// Marked not found so later mergeAndDeleteFile calls for this name
								// return early.
								markNotFound(AudioCacheService.this, filename);

								if ((filename!=null) && (filename.length()>0) && (cacheRegistry!=null)) {
									cacheRegistry.remove(filename);
								}
								madeChange = true;
							}
						}
						if (madeChange) {
							lastRequestTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							return;
						}
					} else if (filename.equals(currentFilename)) {
						// Picks up the map registered and filled for this file, merging the
						// current items in if it is a different object.
						setCurrentFile(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}
						lastRequestTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
				return;
			}

			if ("com.LanvaTro.dirchihaja.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FILENAME");
				if ((filename!=null) && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}

			if ("com.LanvaTro.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FILENAME");
				// A missing file during a merge is only recorded. Otherwise it is reported as an
				// error, but only for the file being loaded.
				if (intent.getBooleanExtra("com.LanvaTro.dirchihaja.extra.MERGE_AND_DELETE", false)) {
					// A missing file for a merge is not an error; remember it
					markNotFound(AudioCacheService.this, filename);
				} else if ((filename!=null) && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
				return;
			}

			if ("com.LanvaTro.dirchihaja.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.LanvaTro.dirchihaja.extra.MERGE_AND_DELETE", false)) {
					if ((filename!=null) && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded in non-current cache files. Results
	 * carry the KEY and PATH extras instead of FROM_URI and TO_PATH.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		
		public AudioCacheUpdaterReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.LanvaTro.dirchihaja.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					String filename = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.PATH");
					if (intent.getBooleanExtra("com.LanvaTro.dirchihaja.extra.AUTOPLAY", false)) {
						// Start playback if an autoplay intent was supplied
						PendingIntent autoplayIntent =
								intent.getParcelableExtra(
										"com.LanvaTro.dirchihaja.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// no-op
							}
						}
					}

					// isPendingDownload returning true implies pendingDownloads is non-null, so
					// the set is used directly. DOWNLOADED is broadcast in both branches; only
					// tracked keys release the foreground count.
					if (isPendingDownload(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						broadcastDownloaded(key, filename);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, filename);
					}
				}
				return;
			}

			if ("com.LanvaTro.dirchihaja.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					// Cancelled and failed updates send no broadcast. They only release tracking
					// and the foreground count.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.LanvaTro.dirchihaja.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
