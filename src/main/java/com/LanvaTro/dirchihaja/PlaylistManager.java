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
 * IntentService handles queued intents one at a time on a single worker thread. Status is written
 * to shared preferences so other components can read it through getStatus.
 */
public class PlaylistManager extends IntentService {
	private static final String _AUDIOPLAYER_LOAD = "com.LanvaTro.dirchihaja.Audioplayer_1586693438_bfffde9e00.PlaylistManager.action.LOAD";
	private static final String _AUDIOPLAYER_EXPAND = "com.LanvaTro.dirchihaja.Audioplayer_1586693438_bfffde9e00.PlaylistManager.action.EXPAND";
	private static final String _AUDIOPLAYER_SAVE = "com.LanvaTro.dirchihaja.Audioplayer_1586693438_bfffde9e00.PlaylistManager.action.SAVE";
	private static final String _AUDIOPLAYER_CANCEL = "com.LanvaTro.dirchihaja.Audioplayer_1586693438_bfffde9e00.PlaylistManager.action.CANCEL";

	private static final String _AUDIOPLAYER_PLAYLIST_LOADED = "com.LanvaTro.dirchihaja.Audioplayer_1586693438_bfffde9e00.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String _AUDIOPLAYER_PLAYLIST_NOT_LOADED = "com.LanvaTro.dirchihaja.Audioplayer_1586693438_bfffde9e00.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String _AUDIOPLAYER_PLAYLIST_EXPANDED = "com.LanvaTro.dirchihaja.Audioplayer_1586693438_bfffde9e00.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String _AUDIOPLAYER_PLAYLIST_SAVED = "com.LanvaTro.dirchihaja.Audioplayer_1586693438_bfffde9e00.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String _AUDIOPLAYER_ERROR = "com.LanvaTro.dirchihaja.Audioplayer_1586693438_bfffde9e00.PlaylistManager.broadcast.ERROR";

	/*
	 * Intent extras
	 */

	// Loader
    private static final String _FILENAME = "com.LanvaTro.dirchihaja.PlaylistManager.extra.FILENAME";
    private static final String _MAX_AGE_MILLISECS = "com.LanvaTro.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String _STATUS = "com.LanvaTro.dirchihaja.PlaylistManager.extra.STATUS";

	// Builder
	private static final String _PLAYLIST_ID = "com.LanvaTro.dirchihaja.PlaylistManager.extra.PLAYLIST_ID";
	private static final String _FILES_RES_ID = "com.LanvaTro.dirchihaja.PlaylistManager.extra.FILES_RES_ID";
	private static final String _TITLES_RES_ID = "com.LanvaTro.dirchihaja.PlaylistManager.extra.TITLES_RES_ID";
	private static final String _DESCRIPTIONS_RES_ID = "com.LanvaTro.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String _TRACK_TYPES_RES_ID = "com.LanvaTro.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String _SAVE_AFTER_EXPANDING = "com.LanvaTro.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Status
	private static final String _PREFERENCES = "com.LanvaTro.dirchihaja.Audioplayer_1586693438_bfffde9e00.PlaylistManager";
	private static final String _STATUS_KEY = "STATUS";

	// Broadcasting.
	private LocalBroadcastManager broadcastManager;

	/**
	 * Current status of the running operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Current playlist which is maintained in memory.
	 */
	private static Playlist currentPlaylist;

	// Playlist loader.
	private volatile Playlist.PlaylistLoader loader;

	// Playlist expander.
	private volatile Playlist.PlaylistBuilder builder;

	private volatile boolean cancelled;

	/**
	 * Factory method to make the intent asking for a playlist to be loaded.
	 * 
	 * @param context
	 * @param file pathname of a locally stored playlist description.
	 * @return
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(PlaylistManager._AUDIOPLAYER_LOAD, null, context,
				PlaylistManager.class);
		intent.putExtra(PlaylistManager._FILENAME, file);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so these loads never
		// end as STALE. Load intents without this extra get the one-day default.
		intent.putExtra(PlaylistManager._MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist description file.
	 * 
	 * @param playlistFile pathname of the file
	 * @param maxAge time in milliseconds after which the playlist is considered
	 *            to be stale.
	 * @return Playlist data
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				long startTimeMillis = System.currentTimeMillis();
				loader.open(this, playlistFile);

				// If the loader was cancelled or failed, the status is left as it was and null is
				// returned.
				if (!loader.isCancelled() && !loader.hasError()) {
					// The age is in milliseconds; a negative age means a timestamp later than the
					// start and also counts as stale. Example: with maxAge 86400000 and a file
					// written 90000000 ms before the start, 90000000 > 86400000, so STALE is set
					// and nothing is read.
					long fileAge = startTimeMillis - loader.timestamp;

					// Is the file too old?
					if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// The null return reaches the caller, which reports this status in its not-loaded
				// broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Get current operational status
	 * 
	 * @return current status value.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(_PREFERENCES,
				Context.MODE_PRIVATE);
		// Without a stored value the result is UNKNOWN. A stored value must be a PlaylistStatus
		// name, or valueOf throws.
		if (null != sp && sp.contains(_STATUS_KEY)) {
			String defaultStatus = PlaylistStatus.UNKNOWN.name();
			status = PlaylistStatus.valueOf(sp.getString(_STATUS_KEY,
					defaultStatus));
		}
		return status;
	}

	public static String getPackagePrefix() {
		return "com.LanvaTro.dirchihaja.Audioplayer_1586693438_bfffde9e00.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name ends in ERROR_SAVING and an error broadcast.
	 * SAVING is set before writing so that onDestroy leaves this loader running.
	 */
	private void savePlaylist(Playlist playlist, String playlistFile) {
		if (null != playlist && null != playlistFile
				&& !"".equals(playlistFile)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving is done by a loader built from the playlist.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.write(this, playlistFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFile);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Missing arguments or save errors
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFile, null);
	}

	/**
	 * Set actual operational status
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field and the stored value are kept in step. broadcastError and onDestroy read the
		// field; other components read the stored value.
		this.status = status;
		this.saveStatus(_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String playlistFile) {
		Intent intent = new Intent();
		intent.setAction(_AUDIOPLAYER_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager._FILENAME, playlistFile);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(_PREFERENCES,
				Context.MODE_PRIVATE);
		if (null != sp) {
			SharedPreferences.Editor editor = sp.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(_AUDIOPLAYER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use this status to tell which operation failed.
		intent.putExtra(PlaylistManager._STATUS, status.name());
		if (null != playlistFile) {
			intent.putExtra(PlaylistManager._FILENAME, playlistFile);
		}
		if (null != playlistId) {
			intent.putExtra(PlaylistManager._PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public PlaylistManager() {
		// The name is given to the worker thread.
		super("Audioplayer_1586693438_bfffde9e00_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determine if an expansion operation is in progress.
	 * 
	 * @param context
	 * @return <b>true</b> if an expansion operation is in progress, otherwise
	 *         <b>false</b>.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	/**
	 * Determine if Load operations are in progress
	 * 
	 * @param context
	 * @return <b>true</b> if Load or Expansion operations are in progress,
	 *         otherwise <b>false</b>.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Determine if saving or expanding is in progress.
	 * 
	 * @param context
	 * @return <b>true</b> if saving or expanding, otherwise
	 *         <b>false</b>.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		// onCreate runs before any intent is handled, so broadcastManager is set before
		// onHandleIntent sends anything.
		super.onCreate();
		// Keep a manager to broadcast success and failure messages.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Playlist loading can continue in background only if saving playlist
		if (PlaylistStatus.SAVING != status && null != loader) {
			// Request to cancel the loader.
			if (loader.isRunning() || loader.isPending()) {
				loader.saveMode = Playlist.PlaylistLoader.SaveMode.CANCEL;
			}
		}
		// Request to cancel the expander.
		if (null != builder && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if (PlaylistManager._AUDIOPLAYER_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Get file to load.
				String playlistFile = intent
						.getStringExtra(PlaylistManager._FILENAME);
				// Default maximum age is one day.
				long maxAge = intent
						.getLongExtra(
								PlaylistManager._MAX_AGE_MILLISECS,
								DateUtils.DAY_IN_MILLIS);

				// Validate playlist file name.
				if (null == playlistFile || "".equals(playlistFile)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFile, maxAge);

					// If loading or expanding was not cancelled, broadcast what
					// was loaded, otherwise broadcast the error.
					if (cancelled
							|| (null != loader && loader.isCancelled())
							|| (null != builder && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					} else if (null != playlist) {
						if (null != playlist) {
							Intent loadedIntent = new Intent();
							loadedIntent
									.setAction(_AUDIOPLAYER_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the playlist object.
							currentPlaylist = playlist;
							loadedIntent
									.putExtra(
											PlaylistManager._FILENAME,
											playlistFile);
							loadedIntent
									.putExtra(
											PlaylistManager._PLAYLIST_ID,
											playlist.id);

							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached with STALE, NOT_FOUND, ERROR_LOADING or an unchanged status. The
						// STATUS extra tells receivers which.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction(_AUDIOPLAYER_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(
								PlaylistManager._STATUS,
								status.name());
						notLoadedIntent
								.putExtra(
										PlaylistManager._FILENAME,
										playlistFile);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (PlaylistManager._AUDIOPLAYER_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get playlist containing unexpanded items.
				Playlist unexpandedPlaylist = currentPlaylist;

				if (null == unexpandedPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String unexpandedPlaylistId = unexpandedPlaylist.id;

					// Get resource array identifiers.
					int fileResId = intent.getIntExtra(
							PlaylistManager._FILES_RES_ID,
							0);
					int titleResId = intent
							.getIntExtra(
									PlaylistManager._TITLES_RES_ID,
									0);
					int descResId = intent
							.getIntExtra(
									PlaylistManager._DESCRIPTIONS_RES_ID,
									0);
					int typeResId = intent
							.getIntExtra(
									PlaylistManager._TRACK_TYPES_RES_ID,
									0);

					// Get playlist file name and determine if expansion
					// is in preparation of a pending save operation.
					String playlistFile = intent
							.getStringExtra(PlaylistManager._FILENAME);
					// A null file name passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFile)
							&& intent
									.getBooleanExtra(
											PlaylistManager._SAVE_AFTER_EXPANDING,
											false);

					Playlist expandedPlaylist;
					// If expansion should abort...
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						expandedPlaylist = null;
						return;
					} else if (null != unexpandedPlaylist
							&& null != getResources()) {
						// Expansion should not abort, thus
						// create a playlist expander.
						builder = new Playlist.PlaylistBuilder(
								unexpandedPlaylist.id,
								unexpandedPlaylist.title);
						// Expand the playlist and return
						// expanded object.
						if (null != builder) {
							Resources resources = getResources();
							String[] itemFiles = resources
									.getStringArray(fileResId);
							String[] itemTitles = resources
									.getStringArray(titleResId);
							String[] itemDescriptions = resources
									.getStringArray(descResId);
							String[] itemTypes = resources
									.getStringArray(typeResId);

							builder.description = unexpandedPlaylist.description;
							builder.source = unexpandedPlaylist.source;
							builder.category = unexpandedPlaylist.category;
							builder.language = unexpandedPlaylist.language;

							expandedPlaylist = builder.addItems(itemFiles,
									itemTitles, itemDescriptions, itemTypes)
									.build();
						} else {
							expandedPlaylist = null;
						}
					} else {
						// No playlist object, thus no expanded
						// playlist to return.
						expandedPlaylist = null;
					}

					// If expansion was cancelled, broadcast
					// an error.
					if ((null != builder && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast an expanded playlist.
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(_AUDIOPLAYER_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers that call getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = expandedPlaylist;
						expandedIntent
								.putExtra(
										PlaylistManager._PLAYLIST_ID,
										expandedPlaylist.id);

						// send the broadcast
						broadcastManager.sendBroadcast(expandedIntent);

						// Expansion can also be part of a save
						// operation.
						if (saveAfterExpanding) {
							// The save runs on the same worker thread, after the expanded
							// broadcast, using the file from this intent.
							savePlaylist(expandedPlaylist, playlistFile);
						}
					} else {
						// Expansion operation returned a
						// null object; indicate an error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				}
			} else if (PlaylistManager._AUDIOPLAYER_SAVE.equals(action)) {
				// The playlist in memory is saved; if none is held, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Get the current playlist and file in which to save it.
				Playlist playlist = currentPlaylist;
				String playlistFile = intent
						.getStringExtra(PlaylistManager._FILENAME);
				savePlaylist(playlist, playlistFile);
			} else if (PlaylistManager._AUDIOPLAYER_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here so that they take effect
		// while another intent is still being processed.
		if (null != intent) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// while the worker is busy. cancelled is never reset for the rest of this instance.
			// stopSelf ends the service, so intents still queued are not handled.
			if (_AUDIOPLAYER_CANCEL.equals(action)) {
				cancelled = true;

				if (null != loader) {
					// Request to cancel the loader.
					loader.saveMode = Playlist.PlaylistLoader.SaveMode.CANCEL;
				}
				// If expanding the playlist, cancel expansion
				// immediately.
				if (null != builder) {
					builder.cancel();
				}

				this.stopSelf();
			}
		}

		// super queues the intent, so a cancel intent also reaches onHandleIntent, where it is
		// ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
