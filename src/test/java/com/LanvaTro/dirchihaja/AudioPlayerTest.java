/*
 * Drives the app's launcher activity under Robolectric and checks what the player screen does:
 * listing the playlist, playing a tapped item, holding a pending URL while offline or while a
 * download runs, showing track info, and adding grid columns on large screens. launch resets
 * static playlist and cache state, registers playable media for every playlist URL, records each
 * MediaPlayer created in players, and waits until the list shows every item. Tests tap list
 * children, then use Services.runUntil to run started services and the main looper until the
 * expected state appears, usually through the helpers playing, info and reportDownloaded.
 */
package com.LanvaTro.dirchihaja;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The player screen as the launcher opens it: listing, playing, track info and columns. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
	/**
	 * Prefix of the extra keys on the download intent; reportDownloaded's hand-built intents reuse
	 * it for FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
	 */
	private static final String EXTRA = "com.LanvaTro.dirchihaja.extra.";

	/**
	 * Filled by the create listener set in launch, in creation order; playing treats the last
	 * entry as the current player, so an empty list means no player was ever made.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private Application app;
	private AudioCacheService cache;
	private ActivityController<? extends AudioPlayer> screen;
	private AudioPlayer player;
	private RecyclerView list;
	private String[] urls;
	private String[] titles;
	private String[] descriptions;

	@Before
	public void launch() throws Exception {
		// The cache registration and current playlist are static, so they are cleared before each
		// launch; Services.reset also returns the fresh AudioCacheService the activity will bind.
		AudioCacheService.registerCache(AudioPlayer.CACHE_FILE, null);
		PlaylistManager.setCurrentPlaylist(null);
		cache = Services.reset();
		app = RuntimeEnvironment.getApplication();
		urls = app.getResources().getStringArray(R.array.playlist_files);
		titles = app.getResources().getStringArray(R.array.playlist_titles);
		descriptions = app.getResources().getStringArray(R.array.playlist_descriptions);
		for (String url : urls) {
			// ShadowMediaPlayer only accepts a data source that has MediaInfo registered; here
			// each URL gets a 1000 ms duration and no preparation delay, so playback starts in the
			// same pass.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));

		// The class comes from the manifest's launcher intent, so the test covers whichever
		// AudioPlayer subclass the launcher really opens; asSubclass fails at once if it is not
		// one.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(AudioPlayer.class), launch).setup();
		player = screen.get();
		list = (RecyclerView) player.findViewById(R.id.playlist);
		// setup only runs the lifecycle, while the playlist arrives through the services, so the
		// test waits until every URL has its own row.
		Services.runUntil(() -> list.getChildCount() == urls.length);
	}

	/** LocalBroadcastManager outlives the test: take this test's receivers off it. */
	@After
	public void leave() {
		screen.destroy();
	}

	@Test
	public void launcherScreenListsThePlaylistItems() {
		for (int i = 0; i < titles.length; i++) {
			// Each row is a TextView, and row i must carry titles[i], so order follows the
			// resource arrays.
			assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
		}
	}

	@Test
	public void tappingAnItemPlaysItsUrl() {
		list.getChildAt(1).performClick();
		MediaPlayer mediaPlayer = playing();
		assertEquals(DataSource.toDataSource(urls[1]), shadowOf(mediaPlayer).getDataSource());
		assertTrue(mediaPlayer.isPlaying());
	}

	@Test
	public void tapWithoutNetworkPlaysNothingAndKeepsTheUrl() {
		goOffline();
		list.getChildAt(2).performClick();
		// A condition that is already true gives exactly one pass: queued services run and the
		// main looper idles once, so the tap's work is done before the asserts.
		Services.runUntil(() -> true);
		assertEquals(urls[2], player.pendingUrl);
		assertTrue(players.isEmpty());
	}

	@Test
	public void tapWhileDownloadingWaitsThenPlaysTheDownloadedFile() throws Exception {
		assertTrue(cache.downloadFile(urls[0]));
		// Plays FileDownloader's part: takes its intent and later reports the file as fetched.
		Intent fetch = shadowOf(app).getNextStartedService();
		// The download intent was taken off the started-service queue by hand, so runUntil never
		// hands it to a FileDownloader; the test sends the download reports itself.
		assertEquals(FileDownloader.class.getName(), fetch.getComponent().getClassName());
		// The player will wait for a file at this path, which the test writes later.
		String path = fetch.getStringExtra(EXTRA + "TO_PATH");

		list.getChildAt(0).performClick();
		Services.runUntil(() -> true);
		assertEquals(urls[0], player.pendingUrl);
		assertTrue(players.isEmpty());

		// Another item's download does not start the pending one.
		Intent other = new Intent().putExtra(EXTRA + "FROM_URI", urls[1])
				.putExtra(EXTRA + "TO_PATH", path + ".other")
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", AudioPlayer.CACHE_FILE);
		// A report for urls[1] at a different path must leave urls[0] pending and still create no
		// player.
		reportDownloaded(other);
		assertEquals(urls[0], player.pendingUrl);
		assertTrue(players.isEmpty());

		// The cached file plays even without network.
		goOffline();
		// The file must exist on disk, but its bytes are never decoded: playback uses the
		// MediaInfo registered for the path on the next line.
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(new byte[] {1, 2, 3});
		}
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Copying the original download intent's extras makes this report name urls[0] and the
		// path the player is waiting for, so it should now play the local file although the
		// network is down.
		reportDownloaded(new Intent().putExtras(fetch));
		assertEquals(DataSource.toDataSource(path), shadowOf(playing()).getDataSource());
		assertTrue(cache.isFileAvailable(urls[0]));
		assertNull(player.pendingUrl);
	}

	@Test
	public void infoShowsItemTitleAndMetadataOfItsTrack() {
		addMetadata(urls[0]);
		list.getChildAt(0).performClick();
		playing();
		// The message is the item title, then the track's title, artist and album, then the item
		// description, one per line: with the metadata above it reads title, Song, Singer, Record,
		// description.
		assertEquals(titles[0] + "\nSong\nSinger\nRecord\n" + descriptions[0], info());

		// A track with no metadata: just the item's own text.
		list.getChildAt(1).performClick();
		playing();
		assertEquals(titles[1] + "\n" + descriptions[1], info());
	}

	@Test
	public void infoShowsItemOwnTextWhenNoTrackIsLoadedForIt() {
		addMetadata(urls[0]);
		list.getChildAt(0).performClick();
		playing();
		// Offline, tapping item 2 only makes it pending, so no player loads its track; info must
		// not show item 0's metadata for it.
		goOffline();
		list.getChildAt(2).performClick();
		assertEquals(titles[2] + "\n" + descriptions[2], info());
	}

	@Test
	public void infoToastsWhenTheTrackCannotBeRead() {
		// The retriever throws for this source, so reading track info fails and a toast replaces
		// the info dialog.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(urls[0]),
				new IllegalArgumentException("unreadable"));
		list.getChildAt(0).performClick();
		playing();
		clickInfo();
		Services.runUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(player).getDialogById(3));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenAddsColumnsToAListWiderThanTheScreen() {
		assertEquals(4, spanCountAtTwiceScreenWidth(2));
	}

	@Test
	public void normalScreenKeepsTheGivenColumns() {
		assertEquals(2, spanCountAtTwiceScreenWidth(2));
	}

	/** Waits until the last MediaPlayer made has started, and returns it. */
	private MediaPlayer playing() {
		// A new player counts only once it reaches STARTED; checking for a non-empty list alone
		// could return a player that is still preparing.
		Services.runUntil(() -> !players.isEmpty()
				&& shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED);
		return players.get(players.size() - 1);
	}

	private void goOffline() {
		// With no active network info, the connectivity service reports no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private void addMetadata(String url) {
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), METADATA_KEY_ALBUM, "Record");
	}

	/** Sends FileDownloader's DOWNLOADED report with the given extras, and lets it through. */
	private void reportDownloaded(Intent extras) {
		Intent intent = new Intent("com.LanvaTro.dirchihaja.FileDownloader.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras);
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
		// LocalBroadcastManager delivers through the main looper, so one idle pass runs the
		// receivers before this returns.
		Services.runUntil(() -> true);
	}

	/** Taps Info and returns the progress dialog it shows. */
	private Dialog clickInfo() {
		player.findViewById(R.id.info_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Tapping Info first shows a ProgressDialog while the track is read; info then waits for
		// the dialog that follows it.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		return progress;
	}

	/** Taps Info and returns the text of the track info dialog that replaces the progress. */
	private String info() {
		Dialog progress = clickInfo();
		// Waits until some other dialog has replaced the progress dialog as the latest one.
		Services.runUntil(() -> ShadowDialog.getLatestDialog() != progress);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(player).getDialogById(3));
		return shadowOf(dialog).getMessage().toString();
	}

	/** Lays out a RecyclerView at twice the screen's width in the player and returns its span count. */
	private int spanCountAtTwiceScreenWidth(int spanCount) {
		// At twice the screen width the list is wider than the screen: given 2 columns, a large
		// screen reports 4 and a normal one keeps 2.
		int width = 2 * player.getResources().getDisplayMetrics().widthPixels;
		RecyclerView view = new RecyclerView(player);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(player, spanCount);
		view.setLayoutManager(manager);
		((ViewGroup) player.findViewById(android.R.id.content)).addView(view, new ViewGroup.LayoutParams(width, 100));
		// The span count is only read once layout has given the view its full width.
		Services.runUntil(() -> view.getWidth() == width);
		return manager.getSpanCount();
	}
}
