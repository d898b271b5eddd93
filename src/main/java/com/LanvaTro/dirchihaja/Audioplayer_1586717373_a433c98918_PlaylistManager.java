/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through in-process local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it with readStatus
 * and its helpers without binding to the service. A successful load or expand replaces the static
 * current playlist, which a later expand or save then works on, so a load normally has to come
 * first. A cancel request is caught in onStartCommand rather than queued, so it can reach the
 * loader or builder that is already working.
 */
package com.LanvaTro.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Manages Playlist-related background operations
 * (Loading, Expanding and Saving) */
@SuppressWarnings("CatchMayIgnoreException")
public class Audioplayer_1586717373_a433c98918_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file and the key under which the latest status name is
	 * stored.
	 */
	private static final String
			statusSettingsName = "com.LanvaTro.dirchihaja.Audioplayer_1586717373_a433c98918.PlaylistManager",
			statusSettingsKey = "STATUS";

	/**
	 * All four actions share getActionPrefix(), which is static so these constants can call it
	 * during class initialisation.
	 */
	private static final String
			ACTION_LOAD = getActionPrefix() + "action.LOAD",
			ACTION_SAVE = getActionPrefix() + "action.SAVE",
			ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
			ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/** The maximum playlist age for it to be considered new enough to be loaded
	 * (Default: 1 day) */
	private static final long defMaxAge = 1L * 24L * 60L * 60L * 1000L;

	/**
	 * Mirrors the persisted status so broadcasts can include it without reading preferences again.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader in use so onStartCommand and onDestroy can switch its save mode to CANCEL
	 * from outside the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Created in onCreate, and every broadcast helper depends on it, so no broadcast may be sent
	 * before onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1586717373_a433c98918_PlaylistManager() { super("Audioplayer_1586717373_a433c98918_PlaylistManager"); }

	public static String getActionPrefix() { return "com.LanvaTro.dirchihaja.Audioplayer_1586717373_a433c98918.PlaylistManager."; }

	private static final String extraPrefix = "com.LanvaTro.dirchihaja.PlaylistManager.";
	private static final String
			LOAD_FILENAME_EXTRA = extraPrefix + "extra.FILENAME",
			LOAD_MAX_AGE_EXTRA = extraPrefix + "extra.MAX_AGE_MILLISECS",
			EXPAND_FILES_RES_ID_EXTRA = extraPrefix + "extra.FILES_RES_ID",
			EXPAND_TITLES_RES_ID_EXTRA = extraPrefix + "extra.TITLES_RES_ID",
			EXPAND_DESCRIPTIONS_RES_ID_EXTRA = extraPrefix + "extra.DESCRIPTIONS_RES_ID",
			EXPAND_TRACK_TYPES_RES_ID_EXTRA = extraPrefix + "extra.TRACK_TYPES_RES_ID",
			SAVE_AFTER_EXPANDING_EXTRA = extraPrefix + "extra.SAVE_AFTER_EXPANDING",
			SAVE_FILENAME_EXTRA = LOAD_FILENAME_EXTRA,
			PLAYLIST_STATUS_EXTRA = extraPrefix + "extra.STATUS",
			PLAYLIST_ID_EXTRA = extraPrefix + "extra.PLAYLIST_ID";

	private static final String broadcastPrefix = getActionPrefix() + "broadcast.";
	public static final String
			ERROR_BROADCAST = broadcastPrefix + "ERROR",
			PLAYLIST_LOAD_BROADCAST = broadcastPrefix + "PLAYLIST_LOADED",
			PLAYLIST_EXPAND_BROADCAST = broadcastPrefix + "PLAYLIST_EXPANDED",
			PLAYLIST_STORE_BROADCAST = broadcastPrefix + "PLAYLIST_SAVED",
			PLAYLIST_NOT_LOADED_BROADCAST = broadcastPrefix + "PLAYLIST_NOT_LOADED";

	/** Returns a new Intent with LOAD action for Playlist with the given filename */
	static Intent createLoadIntent(Context c, String filename) {
		// Sets a max age of 0, which turns off the staleness check in loadPlaylist, so these loads
		// ignore the file's age.
		Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1586717373_a433c98918_PlaylistManager.class);
		i.putExtra(LOAD_FILENAME_EXTRA, filename);
		i.putExtra(LOAD_MAX_AGE_EXTRA, 0L);
		return i; }

	/**
	 * Static, so the playlist outlives service instances; it is replaced only after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }

	static boolean isExpanding(ContextWrapper c) { return readStatus(c) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws if the stored text is not a
	 * constant of the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp =  c.getSharedPreferences(statusSettingsName, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(statusSettingsKey))
			status = PlaylistStatus.valueOf(sp.getString(statusSettingsKey, PlaylistStatus.UNKNOWN.name()));
		return status; }

	private Playlist loadPlaylist(String filename, long maxAge) {
		/* Initialize the PlaylistLoader for this Playlist filename */
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();

				// open reads the loader's state, including the timestamp compared below; a missing
				// file surfaces as FileNotFoundException.
				store.open(this, filename);

				if (!store.isCancelled() && !store.hasError()) {
					// Example: maxAge 86,400,000 ms with a file written 25 hours ago gives
					// storeAge 90,000,000, which exceeds the limit, so the status is STALE. A
					// negative age, meaning a timestamp in the future, is also treated as stale.
					long storeAge = currentTimeMillis - store.timestamp;

                    /* Also, if the Playlist is too old, don't bother loading it
                     * and instead signal that it's stale */
					if (maxAge > 0 && (storeAge < 0 || storeAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null; }

					Playlist l = store.read(this);
					setStatus(PlaylistStatus.FRESH);
					// The audio service is notified before onHandleIntent publishes the playlist
					// and broadcasts it.
					AudioService.onPlaylistLoaded(l);
					return l;
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				ioe.printStackTrace();
			}
		}

		// Also reached when open reports cancellation or an error without throwing; in that case
		// the status stays LOADING.
		return null; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this); }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// IntentService handles queued intents one after another, so a cancel routed through
			// onHandleIntent would only arrive after the current work had finished; handling it
			// here lets it take effect at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null)
					store.saveMode = Playlist.PlaylistLoader.SaveMode.CANCEL;
				if (builder != null)
					builder.cancel();
				stopSelf(); }}
		return super.onStartCommand(intent, flags, startId); }

	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			final String action = i.getAction();

			if (ACTION_LOAD.equals(action)) { // LOAD
				setStatus(PlaylistStatus.LOADING);

				final String filename = i.getStringExtra(LOAD_FILENAME_EXTRA);
				// The one-day default applies only when the extra is missing.
				final long maxAge = i.getLongExtra(LOAD_MAX_AGE_EXTRA, defMaxAge);

				if (filename != null && !"".equals(filename)) {
					// Try loading the playlist from file
					Playlist l = loadPlaylist(filename, maxAge);
					// Checked after loading, because a cancel can arrive while loadPlaylist runs,
					// and a playlist read before the cancel is then discarded.
					if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (l != null) {
							if (l != null) {
								// Playlist loaded: send a broadcast
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_LOAD_BROADCAST);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(l);
								broadcast.putExtra(LOAD_FILENAME_EXTRA, filename);
								broadcast.putExtra(PLAYLIST_ID_EXTRA, l.id);
								broadcastManager.sendBroadcast(broadcast); } }
						else {
							// Playlist could not be loaded: send a broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status names the reason for the failure, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
							broadcast.putExtra(LOAD_FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(broadcast); }}}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); }}
			else if (ACTION_EXPAND.equals(action)) { // EXPAND
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null) {
					// Captured first so that every error broadcast below can name the playlist
					// being expanded.
					String currentPlaylistId = currentPlaylist.id;

					// Get arguments from Intent
					final int filesResId = i.getIntExtra(EXPAND_FILES_RES_ID_EXTRA, 0);
					final int titlesResId = i.getIntExtra(EXPAND_TITLES_RES_ID_EXTRA, 0);
					final int descrResId = i.getIntExtra(EXPAND_DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int typesResId = i.getIntExtra(EXPAND_TRACK_TYPES_RES_ID_EXTRA, 0);
					final String stored = i.getStringExtra(SAVE_FILENAME_EXTRA);
					// The filename shares its key with the load extra; saving needs both a
					// filename that is not empty and the flag set.
					final boolean storeTogether = "".equals(stored) == false // Only save the Playlist if the given filename is not empty
							&& i.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

					// Expand...
					Resources r = null;
					Playlist newPlaylist = null;

					// A cancel that arrived before building starts ends the request here without
					// creating a builder.
					if (cancelled) {
						// ...or not
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return; }
					else if (currentPlaylist != null && ((r = getResources()) != null)
							&& ((builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title)) != null)) {
						String[] files = r.getStringArray(filesResId);
						String[] titles = r.getStringArray(titlesResId);
						String[] descrs = r.getStringArray(descrResId);
						String[] types = r.getStringArray(typesResId);

						// The builder starts from the current playlist's description, source, category
						// and language, so the result extends the current playlist.
						builder.description = currentPlaylist.description;
						builder.source = currentPlaylist.source;
						builder.category = currentPlaylist.category;
						builder.language = currentPlaylist.language;
						newPlaylist = builder.addItems(files, titles, descrs, types).build(); }

					// The builder is checked again because a cancel can arrive while build runs.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId); }
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service about the expanded playlist
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							// Playlist expanded: send a broadcast
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPAND_BROADCAST);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast); }

						// Save the newly expanded playlist to file
						if (storeTogether) savePlaylist(newPlaylist, stored); }
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);

					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); }}
			else if (ACTION_SAVE.equals(action)) { // SAVE
				setStatus(PlaylistStatus.SAVING);

				String filename = i.getStringExtra(SAVE_FILENAME_EXTRA);

				// Saves whatever the static current playlist holds; if none is set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename); }
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}}}

	/**
	 * Needs a playlist and a filename that is not empty; if either is missing, or if write throws
	 * IOException, control reaches the error status and broadcast at the end.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		if (currentPlaylist != null
				&& filename != null
				&& "".equals(filename) == false) {
			setStatus(PlaylistStatus.SAVING);

			// Save current playlist to disk
			try {
				store = new Playlist.PlaylistLoader(currentPlaylist);
				if (store == null) return;
				store.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return; }
			catch (IOException e) { e.printStackTrace(); }}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); }

	/**
	 * The field is assigned before it is persisted, so a broadcast sent afterwards carries the
	 * same value.
	 */
	private void setStatus(PlaylistStatus to) { putStatus(statusSettingsKey, status = to); }

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp;
		if ((sp = getSharedPreferences(statusSettingsName, Context.MODE_PRIVATE)) != null) {
			SharedPreferences.Editor editor;
			if((editor = sp.edit()) != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit(); }}}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_STORE_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// SAVE_FILENAME_EXTRA is the same key as LOAD_FILENAME_EXTRA, so receivers read the
		// filename with one key for every broadcast type.
		broadcast.putExtra(SAVE_FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcast); }

	/**
	 * Sends the current status name together with whichever of filename and playlist id is not
	 * null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
		if (filename != null) broadcast.putExtra(SAVE_FILENAME_EXTRA, filename);
		if (playlistId != null) broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(broadcast); }

	@Override
	public void onDestroy() {
		// Cancel any unfinished loader work, unless a save is in progress
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.saveMode = Playlist.PlaylistLoader.SaveMode.CANCEL; }

		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel(); }

		super.onDestroy(); }}
