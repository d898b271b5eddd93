/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, tracking
 * progress in a status that is held in a volatile field and also committed to shared preferences,
 * so static helpers can read it from any ContextWrapper. Each request sets a status and does its
 * work through Playlist.PlaylistLoader or Playlist.PlaylistBuilder, and most outcomes are reported
 * as local broadcasts whose actions start with the class's action prefix. A successful load or
 * expand replaces the static currentPlaylist and is also passed to AudioService. CANCEL intents
 * are caught in onStartCommand on the main thread, which sets a flag and cancels the active loader
 * and builder while the worker may still be busy.
 */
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

public class Audioplayer_1586689402_4f8f8bf7a3_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read on the main thread in onDestroy, hence volatile.
     * broadcastError and the PLAYLIST_NOT_LOADED intent copy its name, so it must be set before
     * they run.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load or save and kept afterwards, so onStartCommand and onDestroy can reach
     * it from the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced by each expand and kept afterwards. The LOAD branch also checks whether it was
     * cancelled.
     */
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent and cleared nowhere in this class, so once it is true, every
     * later LOAD and EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared with the static accessors and outlives any one service instance
     * while the process lives. EXPAND and SAVE read it, and LOAD and EXPAND replace it.
     */
    private static Playlist currentPlaylist;


    public Audioplayer_1586689402_4f8f8bf7a3_PlaylistManager() {
        super("Audioplayer_1586689402_4f8f8bf7a3_PlaylistManager");
        // Sets only the in-memory value. The persisted status is left as it was until the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age is put as 0, which turns off
     * the freshness check in loadPlaylist. The one-day default in onHandleIntent applies only to
     * intents that carry no max-age extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1586689402_4f8f8bf7a3_PlaylistManager.class);
        intent.putExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist or null. A null result comes with STALE, NOT_FOUND or
     * ERROR_LOADING, or with the caller's LOADING status unchanged when the loader reports
     * cancellation or an error after open.
     */
    private Playlist loadPlaylist(String filename, long expiryMillisecs) {
        Playlist playlist = null;
        PlaylistStatus localStatus;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Check freshness if applicable.
                    if (expiryMillisecs > 0) {
                        long elapsedMillisecs = now - loader.timestamp;
                        // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
                        // before now, elapsed exceeds the max age, so the status becomes STALE and
                        // null is returned without reading. A timestamp ahead of the clock gives a
                        // negative elapsed value and is also treated as stale.
                        if (elapsedMillisecs < 0 || elapsedMillisecs > expiryMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for cancellation and
                    // sends its broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                localStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                localStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(localStatus);
        }
        return playlist;
    }

    /**
     * Reads the last committed status, or UNKNOWN when none has been saved. valueOf throws
     * IllegalArgumentException for a name that is not an enum constant, so renaming a constant
     * breaks reading values saved under the old name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Prefix shared by every action and broadcast string in this class. The extra keys use a
     * different prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1586689402_4f8f8bf7a3_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Sets SAVING, then writes through a loader that wraps the playlist, then sets SAVED and sends
     * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so once setStatus returns, getStatus called from another
     * component sees the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status field, so callers set the error status first. A null filename or
     * playlist id is simply left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, not an instance field, so they work
     * without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop the loader unless the service is saving.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // A save in progress is left to finish. Any other running or pending loader work is
            // marked to cancel.
            loader.saveMode = Playlist.PlaylistLoader.SaveMode.CANCEL;
        }
        // Stop the builder.
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its one worker thread, one intent at a time in arrival order, so
     * a LOAD queued behind an EXPAND waits for it to finish.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // Loading the playlist is wanted.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always puts 0.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.LanvaTro.dirchihaja.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // Make sure arguments are not null or empty.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist result = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after the load returns. The builder can be left over from an earlier
                // EXPAND in the same instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    // Cancelled loading. Give up!
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (result != null) {
                    // Loading the playlist succeeded.
                    if (result != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = result;
                        loadedIntent.putExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Loading the playlist failed.
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported an error without
                    // throwing.
                    errorIntent.putExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.STATUS", status.name());
                    errorIntent.putExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(errorIntent);
                }
            } else if ("com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                // Expanding the playlist is wanted.
                setStatus(PlaylistStatus.EXPANDING);
                // Get the current playlist.
                final Playlist existingList = currentPlaylist;
                // Expanding needs a playlist from an earlier LOAD or from setCurrentPlaylist.
                if (existingList == null) {
                    // No current playlist. Give up!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = existingList.id;

                // Get resources.
                int filesResId = intent.getIntExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.LanvaTro.dirchihaja.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.LanvaTro.dirchihaja.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filenameAfterExpanding = intent.getStringExtra(
                        "com.LanvaTro.dirchihaja.PlaylistManager.extra.FILENAME");
                // Example: a missing filename extra gives null, and !"".equals(null) is true, so
                // SAVE_AFTER_EXPANDING still triggers savePlaylist, which then rejects the null
                // name with ERROR_SAVING. Only an empty string turns saving off here.
                boolean saveAfterExpanding = !"".equals(filenameAfterExpanding)
                        && intent.getBooleanExtra(
                                "com.LanvaTro.dirchihaja.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                final Playlist result;
                // Only the flag is checked before building. A CANCEL that arrives during the build
                // reaches the builder through builder.cancel and is caught by the isCancelled
                // check after building.
                if (cancelled) {
                    // Cancelled expanding. Give up!
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingList.id);
                    result = null;
                    return;
                } else if (existingList != null) {
                    Resources resources = getResources();
                    // Check resources.
                    if (resources != null) {
                        // Expand the existing playlist.
                        builder = new Playlist.PlaylistBuilder(existingList.id, existingList.title);
                        if (builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The builder gets the existing playlist's fields before the resource
                            // arrays are passed to addItems.
                            builder.description = existingList.description;
                            builder.source = existingList.source;
                            builder.category = existingList.category;
                            builder.language = existingList.language;
                            result = builder.addItems(files, titles, descriptions, trackTypes).build();
                        } else {
                            result = null;
                        }
                    } else {
                        result = null;
                    }
                } else {
                    result = null;
                }

                // Check if expanding was cancelled or not.
                if (builder != null && builder.isCancelled()) {
                    // Playlist expanding was cancelled. Give up!
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (result != null) {
                    // Expand succeeded.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and before the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(result);
                    if (result != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        expandedIntent.putExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Save the playlist afterwards if required.
                    if (saveAfterExpanding) {
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED stays persisted only until the save starts.
                        savePlaylist(result, filenameAfterExpanding);
                    }
                } else {
                    // Expand failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // Saving the playlist is wanted.
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again. A null current playlist or a missing filename
                // ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.LanvaTro.dirchihaja.PlaylistManager.extra.FILENAME");
                // Save playlist.
                savePlaylist(playlist, filename);
            } else if ("com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is busy. The CANCEL intent is still passed to super and may later reach onHandleIntent,
     * which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.LanvaTro.dirchihaja.Audioplayer_1586689402_4f8f8bf7a3.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Treat it as a CANCEL intent.
                cancelled = true;
                // Also cancel the loader and the builder.
                if (loader != null) {
                    loader.saveMode = Playlist.PlaylistLoader.SaveMode.CANCEL;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the loader and builder
                // cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
