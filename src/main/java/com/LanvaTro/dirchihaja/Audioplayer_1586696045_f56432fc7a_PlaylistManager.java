package com.LanvaTro.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing {@link Playlist}s
 */
public class Audioplayer_1586696045_f56432fc7a_PlaylistManager extends IntentService
{
	/**
	 * Intent actions this service accepts. CANCEL is acted on in onStartCommand; the others are
	 * handled one at a time on the worker thread.
	 */
	private static final String ACTION_LOAD = "com.LanvaTro.dirchihaja.Audioplayer_1586696045_f56432fc7a.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.LanvaTro.dirchihaja.Audioplayer_1586696045_f56432fc7a.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.LanvaTro.dirchihaja.Audioplayer_1586696045_f56432fc7a.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.LanvaTro.dirchihaja.Audioplayer_1586696045_f56432fc7a.PlaylistManager.action.CANCEL";

	/**
	 * Local broadcast actions sent to report results. Every one carries CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.LanvaTro.dirchihaja.Audioplayer_1586696045_f56432fc7a.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.LanvaTro.dirchihaja.Audioplayer_1586696045_f56432fc7a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.LanvaTro.dirchihaja.Audioplayer_1586696045_f56432fc7a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.LanvaTro.dirchihaja.Audioplayer_1586696045_f56432fc7a.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.LanvaTro.dirchihaja.Audioplayer_1586696045_f56432fc7a.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.LanvaTro.dirchihaja.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.LanvaTro.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.LanvaTro.dirchihaja.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.LanvaTro.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.LanvaTro.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.LanvaTro.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.LanvaTro.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.LanvaTro.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.LanvaTro.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.LanvaTro.dirchihaja.Audioplayer_1586696045_f56432fc7a.PlaylistManager";
	private static final String SP_STATUS = "STATUS";

	/**
	 * Holds the {@link Playlist} which was last either loaded or expanded using this service
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Reference to the loader/saver being used to load/save a playlist. This enables the loading process to be cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
   
	/**
	 * Reference to the builder being used to expand the {@link Playlist} from a compressed/abbreviated format. This enables the expanding process to be cancelled by calling {@code cancel()} on this object.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * The current status of {@link #currentPlaylist}
	 */	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to {@code true} if the processing is cancelled via a call to {@link Audioplayer_1586696045_f56432fc7a_PlaylistManager#startService(Intent)} with an {@link Intent} which is recognized as a CANCEL instruction
	 */
	private volatile boolean cancelled;
	
	/**
	 * {@link LocalBroadcastManager} used to broadcast changes to this object's status
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates the service with a named worker thread.
	 */
	public Audioplayer_1586696045_f56432fc7a_PlaylistManager()
	{
		super("Audioplayer_1586696045_f56432fc7a_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} which can be used as a parameter to {@link Audioplayer_1586696045_f56432fc7a_PlaylistManager#startService(Intent)} to load the {@link Playlist} instance stored in a given file
	 * 
	 * @param context the {@link android.content.Context} for the {@link Intent} being created
	 * @param fileName the name of the file from which the playlist is to be loaded
	 * @return the {@link Intent}
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1586696045_f56432fc7a_PlaylistManager.class);
 		result.putExtra(EXTRA_FILENAME, fileName);
 		// A max age of 0 turns off the age check. Without this extra, onHandleIntent falls back to
 		// one day (DAY_IN_MILLIS).
 		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}

	/**
	 * Loads a playlist file, creating a {@link Playlist} instance from the file's contents. <em>NB This method blocks the caller until the playlist is loaded.</em>
	 * 
	 * @param fileName the name of the file to be loaded
	 * @param maxAgeMilliSecs the maximum age of the file (expressed as the difference in milliseconds between the file's last modification date and the current time), if the call succeeds the playlist will be loaded only if its age is less than or equal to this value. A value of 0 means that the file will be loaded regardless of when it was last updated.
	 * @return a {@code Playlist} instance rebuilt from the file content, or {@code null} if none was loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (null != loader)
		{
			try
			{
				// The clock is read before opening, so the file's age is measured from when the
				// load started.
				long nowMilliSecs = System.currentTimeMillis();
				
				loader.open(this, fileName);
				
				if (!loader.isCancelled() && !loader.hasError())
				{
					long fileAgeMilliSecs = nowMilliSecs - loader.timestamp;
					
					// With a positive max age, a file stamped in the future (negative age) also
					// counts as stale. Example: max 86400000 and age 90000000 gives STALE and no
					// playlist.
					if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
				
			}
			catch (FileNotFoundException fnfExcptn)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioExcptn)
			{
				ioExcptn.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Reads the persisted status rather than the field, so any component can call it without the
	 * service running. Gives UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
				
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (null != prefs && prefs.contains(SP_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * Returns the prefix shared by the action and broadcast names above.
	 */
	public static String getActionPrefix()
	{
		return "com.LanvaTro.dirchihaja.Audioplayer_1586696045_f56432fc7a.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1586696045_f56432fc7a_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null or empty playlist or file name writes nothing, sets ERROR_SAVING and broadcasts an
	 * error. The writer is kept in loader so that onDestroy, seeing SAVING, lets the write finish.
	 */
	private void savePlaylist(Playlist localCurrentPlaylist, String fileName)
	{
		if (null == localCurrentPlaylist || null == fileName || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(localCurrentPlaylist);

			if (null != loader)
			{
				try
				{
					loader.write(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				}
				catch (IOException ioExcptn)
				{
					ioExcptn.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The status goes into the field and into SharedPreferences, so the static readers see it
		// too.
		status = newStatus;
		
		persistStatus(SP_STATUS, newStatus);
	}

	private void broadcastSaved(String fileName)
	{
		Intent saveIntent = new Intent();
		
		saveIntent.setAction(ACTION_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);

		saveIntent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(saveIntent);
	}

	private void persistStatus(String statusKey, PlaylistStatus myStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (null != editor)
			{
				editor.putString(statusKey, myStatus.name());
				// commit() writes synchronously. The new status is stored before the broadcast
				// that follows, so receivers that call readStatus see it.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent errorIntent = new Intent();
		
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The error broadcast carries the current status. setStatus must therefore run before
		// broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (null != fileName)
		{
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		
		if (null != playlistId)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return Audioplayer_1586696045_f56432fc7a_PlaylistManager.currentPlaylist;
	}

	/**
	 * These checks use the last persisted status, which survives the service being destroyed.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		
		result = readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		
		return result;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Stop a running load, but let a save finish
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending()))
		{
			loader.saveMode = Playlist.PlaylistLoader.SaveMode.CANCEL;
		}
		
		if (null != builder && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, files older than one day are treated as stale.
				final long maxAgeMSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (null != fileName && !"".equals(fileName))
				{
					Playlist localPlaylist = loadPlaylist(fileName, maxAgeMSecs);

					// Cancellation is checked after the load returns and wins even if a playlist
					// was read.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != builder && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(fileName, null);
					}
					else if (null != localPlaylist)
					{
						broadcastLoaded(fileName, localPlaylist);
					}
					else
					{
						// Covers the stale, not-found and read-error cases. The reason is in the
						// EXTRA_STATUS extra.
						notifyActivityLoadFailed(fileName);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(fileName, null);
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist localPlaylist = Audioplayer_1586696045_f56432fc7a_PlaylistManager.currentPlaylist;

				if (null != localPlaylist)
				{
					String playlistId = localPlaylist.id;

					final int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					Playlist newPlaylist = null;

					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving after expansion needs both the flag and a non-empty file name.
					final boolean shouldSaveFile = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, localPlaylist.id);
						
						newPlaylist = null;
						return;
					}
					else if (null != localPlaylist)
					{
						Resources resources = getResources();

						if (null != resources)
						{
							// The builder is kept in a field so that CANCEL or onDestroy can call
							// cancel() on it while it runs.
							this.builder = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.title);

							if (null != builder)
							{
								String[] files = resources.getStringArray(fileArrayId);
								String[] titles = resources.getStringArray(titleArrayId);
								String[] descs = resources.getStringArray(descArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);

								builder.description = localPlaylist.description;
								builder.source = localPlaylist.source;
								builder.category = localPlaylist.category;
								builder.language = localPlaylist.language;

								newPlaylist = builder.addItems(files, titles, descs, trackTypes).build();
							}
						}
					}

					// A builder that was told to stop reports CANCELLED_EXPANDING instead of using
					// a partial result.
					if (null == builder || !builder.isCancelled())
					{
						if (null != newPlaylist)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService is handed the expanded playlist.
							// broadcastExpanded then replaces currentPlaylist with the expanded
							// one.
							AudioService.onPlaylistExpanded(newPlaylist);
							
							broadcastExpanded(newPlaylist);

							if (shouldSaveFile)
							{
								// The save runs after the expanded broadcast, so the status goes
								// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(newPlaylist, fileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(Audioplayer_1586696045_f56432fc7a_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void notifyActivityLoadFailed(String fileName)
	{
		Intent notLoadedIntent = new Intent();
		
		notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	private void broadcastLoaded(String fileName, Playlist localPlaylist)
	{
		if (null != localPlaylist)
		{
			Intent loadedIntent = new Intent();
			
			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get
			// the loaded playlist.
			Audioplayer_1586696045_f56432fc7a_PlaylistManager.currentPlaylist = localPlaylist;
			
			loadedIntent.putExtra(EXTRA_FILENAME, fileName);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, localPlaylist.id);
			
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastExpanded(Playlist newPlaylist)
	{
		Intent expandedIntent = new Intent();

		expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending for the same reason as in broadcastLoaded.
		Audioplayer_1586696045_f56432fc7a_PlaylistManager.currentPlaylist = newPlaylist;
		
		expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		
		broadcastManager.sendBroadcast(expandedIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread. A CANCEL can therefore stop work in progress
			// on the worker thread instead of waiting behind it in the queue.
			if (ACTION_CANCEL.equals(action))
			{
				// Never reset, so every later intent handled by this instance sees the
				// cancellation.
				cancelled = true;
				
				if (null != loader)
				{
					loader.saveMode = Playlist.PlaylistLoader.SaveMode.CANCEL;
				}
				
				if (null != builder)
				{
					builder.cancel();
				}
				
				// onDestroy follows and repeats the stop requests, except that it lets a running
				// save finish.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
