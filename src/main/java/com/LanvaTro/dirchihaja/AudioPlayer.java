/*
 * Drives the player screen from broadcasts. onCreate registers for playlist and cache broadcasts,
 * binds AudioCacheService and starts the playlist load, and each later step is a reply to one of
 * these. A PLAYLIST_NOT_LOADED reply leads to expandPlaylist, and a loaded or expanded reply fills
 * the list. A tap selects an item and runs TrackLoader, whose callback ends in handleTrack sending
 * the track's URL to AudioService. The cache field is null until the service connects, and
 * updateControls reads it with selectedItem to enable the three buttons. Track info is read on a
 * worker thread and handed back to the main thread through handler, moving from progress dialog 3
 * to info dialog 2.
 */
package com.LanvaTro.dirchihaja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's items, plays the tapped one through AudioService, shows
 * its track info, and downloads or deletes it in the cache run by AudioCacheService.
 */
public class AudioPlayer extends Activity {
	/** Private file that holds the saved playlist. */
	static final String PLAYLIST_FILE = "playlist.dat";
	/** Private file that holds the download cache's map. */
	static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Prefix of the extra names sent to PlaylistManager; expandPlaylist appends the suffixes.
	 */
	private static final String EXTRA = "com.LanvaTro.dirchihaja.PlaylistManager.extra.";

	/* Track info shown by dialog 2. */
	String itemTitle = "";
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackComment = "";
	String itemDescription = "";
	boolean trackInfoReady;
	/** Url of an item that could not be played yet; played once the cache has downloaded it. */
	String pendingUrl;

	/**
	 * Bound to the main looper so that runnables posted from the track info thread touch views and
	 * dialogs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private AudioItem selectedItem;
	private AudioItem currentItem;
	private TrackItem currentTrack;
	/**
	 * Null until cacheConnection connects and again after it disconnects; updateControls checks
	 * for that.
	 */
	private CacheController cache;
	/**
	 * Message of dialog 2, set by refreshTrackInfo just before that dialog is removed and rebuilt.
	 */
	private String trackInfoText = "";

	private View progress;
	private View infoButton;
	private View downloadButton;
	private View deleteButton;
	private RecyclerView.Adapter<ItemHolder> adapter;

	/**
	 * Once bound, points the cache service at CACHE_FILE and refreshes the buttons, since whether
	 * the selected item's file is available can only be asked from then on.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = ((ServiceBinder<AudioCacheService>) binder).getService();
			cache.selectFile(CACHE_FILE);
			updateControls();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
			updateControls();
		}
	};

	/**
	 * Matches PlaylistManager's replies by action suffix, so the prefix from getPackagePrefix is
	 * not repeated here.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
				expandPlaylist();
			} else if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
				showPlaylist(PlaylistManager.getCurrentPlaylist());
			} else if (action.endsWith(".ERROR")) {
				stopProgress();
				Toast.makeText(AudioPlayer.this, R.string.playlist_error, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Every cache broadcast refreshes the buttons, because a download or delete changes which ones
	 * are allowed; only a DOWNLOADED broadcast whose FROM_URI equals pendingUrl also starts
	 * playback.
	 */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String key = intent.getStringExtra("com.LanvaTro.dirchihaja.extra.FROM_URI");
			// key is checked for null and compared with equals, so a null pendingUrl never
			// matches.
			if (intent.getAction().endsWith(".DOWNLOADED") && (key != null) && key.equals(pendingUrl)) {
				// Finds the item again by URL and plays the first one that matches.
				for (AudioItem item : items) {
					if (key.equals(item.url)) {
						loadTrack(item);
						break;
					}
				}
			}
			updateControls();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkUtils.init(this);
		setContentView(R.layout.audio_player);

		progress = findViewById(R.id.progress);
		infoButton = findViewById(R.id.info_button);
		downloadButton = findViewById(R.id.download_button);
		deleteButton = findViewById(R.id.delete_button);
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTrackInfo();
			}
		});
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Downloads and deletes are keyed by the item's URL, the same key the cache
				// broadcasts carry in FROM_URI.
				cache.downloadFile(selectedItem.url);
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cache.deleteFile(selectedItem.url);
			}
		});

		RecyclerView list = (RecyclerView) findViewById(R.id.playlist);
		list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		adapter = new ItemAdapter();
		list.setAdapter(adapter);
		// Run here to disable all three buttons, since no item is selected yet and cache is still
		// null.
		updateControls();

		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
		// Playlist actions are built from PlaylistManager's prefix, while the cache actions below
		// are spelled out in full.
		String prefix = PlaylistManager.getPackagePrefix() + "broadcast.";
		IntentFilter playlistFilter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		playlistFilter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		playlistFilter.addAction(prefix + "PLAYLIST_EXPANDED");
		playlistFilter.addAction(prefix + "ERROR");
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts.registerReceiver(playlistReceiver, playlistFilter);
		IntentFilter cacheFilter = new IntentFilter("com.LanvaTro.dirchihaja.AudioCache.broadcast.DOWNLOADED");
		// Adds five more cache actions to DOWNLOADED; all of them reach updateControls in
		// cacheReceiver.
		for (String action : new String[] {"STATUS_CHANGE", "DELETED", "ALREADY_IN_CACHE", "LOADED", "ERROR"}) {
			cacheFilter.addAction("com.LanvaTro.dirchihaja.AudioCache.broadcast." + action);
		}
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts.registerReceiver(cacheReceiver, cacheFilter);

		// Binding only starts the connection; cache stays null until onServiceConnected runs later
		// on the main thread.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// The progress bar stays visible until showPlaylist or a playlist ERROR calls
		// stopProgress.
		progress.setVisibility(View.VISIBLE);
		// The reply to this load, one of the four playlist broadcasts registered above, decides
		// what happens next.
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Cancels a playlist load or expand still running, as its reply would arrive after
		// playlistReceiver is unregistered below.
		if (PlaylistManager.isLoadingOrExpanding(this)) {
			startService(new Intent(PlaylistManager.getPackagePrefix() + "action.CANCEL", null, this,
					PlaylistManager.class));
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/** No saved playlist: expand the app's own from its resources, and save it. */
	private void expandPlaylist() {
		// Sets a playlist built with only the app's id and title as current before the expand
		// request is sent.
		PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
				getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
		Intent intent = new Intent(PlaylistManager.getPackagePrefix() + "action.EXPAND", null, this,
				PlaylistManager.class);
		// Passes resource ids of the playlist string arrays rather than their contents, along with
		// PLAYLIST_FILE under FILENAME and SAVE_AFTER_EXPANDING set.
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		stopProgress();
		// Replaces the whole list each time, so a repeated broadcast does not duplicate items;
		// notifyDataSetChanged redraws every row.
		items.clear();
		items.addAll(playlist.items);
		adapter.notifyDataSetChanged();
	}

	/** Selects the item and plays its track. */
	private void onItemClicked(AudioItem item) {
		selectedItem = item;
		loadTrack(item);
		updateControls();
	}

	private void loadTrack(AudioItem item) {
		// Each request gets a new TrackLoader, and the callback carries the item so the result is
		// matched to it.
		new TrackLoader(cache).load(item, new TrackItemCallback(this, item));
	}

	/** Hands a loaded track of the item to AudioService. */
	void handleTrack(AudioItem item, TrackItem track) {
		currentItem = item;
		currentTrack = track;
		// Clears pendingUrl so a later DOWNLOADED broadcast for that URL does not start the same
		// track again.
		pendingUrl = null;
		// The track's URL travels as the intent's data, which AudioService reads for ACTION_PLAY.
		startService(new Intent(AudioService.ACTION_PLAY, Uri.parse(track.url), this, AudioService.class));
		updateControls();
	}

	/** Shows dialog 3 while the selected item's track info is read on a worker thread. */
	private void showTrackInfo() {
		final AudioItem item = selectedItem;
		// Track info is read only for the item now playing; any other selected item gets a null
		// track and the default info.
		final TrackItem track = (item == currentItem) ? currentTrack : null;
		// Dialog 3 is the indeterminate progress dialog; each runnable posted below removes it.
		showDialog(3);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (track == null) {
					handler.post(new ShowDefaultTrackInfoRunnable(AudioPlayer.this, item));
					return;
				}
				try {
					// Read here on the worker thread; any exception thrown ends in the error
					// runnable.
					final TrackInfo info = TrackInfo.read(track.url);
					// The result goes to the listener on the main thread through handler, since
					// the listener touches dialogs and views.
					handler.post(new Runnable() {
						@Override
						public void run() {
							new TrackInfoLoadedListener(AudioPlayer.this, item).onTrackInfoLoaded(info);
						}
					});
				} catch (Exception e) {
					handler.post(new ShowTrackInfoErrorRunnable(AudioPlayer.this));
				}
			}
		}).start();
	}

	/** Hides the progress bar. */
	void stopProgress() {
		progress.setVisibility(View.GONE);
	}

	/** Puts the track info fields into the text of dialog 2. */
	void refreshTrackInfo() {
		StringBuilder text = new StringBuilder();
		// Null and empty fields are skipped, so for example a title and artist with every other
		// field empty give two lines.
		for (String field : new String[] {itemTitle, trackTitle, trackArtist, trackAlbum, trackComment, itemDescription}) {
			if ((field != null) && (field.length() > 0)) {
				text.append(field).append('\n');
			}
		}
		// trim drops the newline after the last field.
		trackInfoText = text.toString().trim();
		// The activity keeps each dialog it has created by id; removing 2 makes the next
		// showDialog(2) build it again with the new trackInfoText.
		removeDialog(2);
	}

	/** Enables the controls that the selected item and the cache allow. */
	void updateControls() {
		boolean selected = selectedItem != null;
		// A file counts as saved only when the cache is bound and reports it available.
		boolean saved = selected && (cache != null) && cache.isFileAvailable(selectedItem.url);
		infoButton.setEnabled(selected);
		// Download needs a bound cache and no saved file, delete needs a saved file, so the two
		// are never enabled together.
		downloadButton.setEnabled(selected && (cache != null) && !saved);
		deleteButton.setEnabled(saved);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 3 is built once and reused until it is removed.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	private final class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
		@Override
		public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ItemHolder((TextView) LayoutInflater.from(parent.getContext())
					.inflate(R.layout.playlist_item, parent, false));
		}

		@Override
		public void onBindViewHolder(ItemHolder holder, int position) {
			// Each bind sets a new click listener holding the item at this position, so a recycled
			// row calls back with its current item.
			final AudioItem item = items.get(position);
			holder.title.setText(item.title);
			holder.title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemClicked(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	private static final class ItemHolder extends RecyclerView.ViewHolder {
		final TextView title;

		ItemHolder(TextView title) {
			super(title);
			this.title = title;
		}
	}
}
