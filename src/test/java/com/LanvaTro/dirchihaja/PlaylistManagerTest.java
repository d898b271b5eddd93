/*
 * Checks the playlist service and its three variant classes by sending them intents through
 * Services and reading back the local broadcasts they send. setUp resets Services and every
 * class's static current playlist, then registers one receiver for five broadcast names under each
 * class's action prefix. Every broadcast lands in got, and next consumes them in arrival order,
 * asserting that each one belongs to the service that prefix names. expandAndSave sets an empty
 * playlist, sends EXPAND with the resource arrays and a save flag, and waits for the expanded and
 * saved reports; expandSaveAndLoad then clears the current playlist and loads it back from the
 * file. Playlists are compared as lists of "title|url|description|type" strings.
 */
package com.LanvaTro.dirchihaja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** PlaylistManager (and its three variants) loading, expanding and saving the playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys keep PlaylistManager's prefix for all four classes; only the action names change
	 * with prefix.
	 */
	private static final String EXTRA = "com.LanvaTro.dirchihaja.PlaylistManager.extra.";
	private static final String STATUS = EXTRA + "STATUS";
	private static final String FILE = AudioPlayer.PLAYLIST_FILE;
	/**
	 * One hour in milliseconds: 3600 s times 1000.
	 */
	private static final long HOUR = 3600000L;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> got = new ArrayList<Intent>();
	/**
	 * Index of the next unread entry in got; it only moves forward, so a broadcast left unread
	 * makes the next call to next fail its action check.
	 */
	private int seen;
	/**
	 * Action prefix of the service under test; the variant test reassigns it before each variant,
	 * so that intent and next follow that class.
	 */
	private String prefix = PlaylistManager.getPackagePrefix();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};

	@Before
	public void setUp() {
		Services.reset();
		PlaylistManager.setCurrentPlaylist(null);
		// Each variant keeps its own static current playlist, so all four are cleared.
		Audioplayer_1586689402_4f8f8bf7a3_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1586696045_f56432fc7a_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1586717373_a433c98918_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for (String service : new String[] {prefix,
				Audioplayer_1586689402_4f8f8bf7a3_PlaylistManager.getActionPrefix(),
				Audioplayer_1586696045_f56432fc7a_PlaylistManager.getActionPrefix(),
				Audioplayer_1586717373_a433c98918_PlaylistManager.getActionPrefix()}) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
					"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				// Gives actions such as prefix + "broadcast.PLAYLIST_LOADED" for each service.
				filter.addAction(service + "broadcast." + name);
			}
		}
		// A filter that lists CATEGORY_DEFAULT still matches broadcasts that carry no category,
		// and it also admits those that do.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager is a process-wide singleton that outlives the test's application.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void expandsSavesAndLoadsBackTheAppsPlaylist() {
		expandSaveAndLoad(PlaylistManager.class, PlaylistManager::setCurrentPlaylist,
				PlaylistManager::getCurrentPlaylist, PlaylistManager.createLoadIntent(app, FILE));
		// The loaded playlist is also handed, as the same object, to AudioService.playlist.
		assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
	}

	@Test
	public void loadOfMissingFileIsNotLoadedWithNotFound() {
		Services.start(PlaylistManager.createLoadIntent(app, FILE));
		// The NOT_FOUND result is both sent in the broadcast and stored, and the stored status
		// then no longer counts as loading.
		assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
		assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.getStatus(app));
		assertFalse(PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void fileOutsideMaxAgeIsStaleUnlessMaxAgeIsZero() {
		expandAndSave(PlaylistManager.class, PlaylistManager::setCurrentPlaylist, FILE);
		File file = app.getFileStreamPath(FILE);
		// Worked case: the file is two hours old, so a one hour max age gives STALE and a three
		// hour one loads it.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * HOUR));
		Services.start(load(HOUR));
		assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
		Services.start(load(3 * HOUR));
		next("PLAYLIST_LOADED");
		// The app's own load intent carries max age 0: no staleness check.
		Services.start(PlaylistManager.createLoadIntent(app, FILE));
		next("PLAYLIST_LOADED");
		// A write time in the future is stale too.
		assertTrue(file.setLastModified(System.currentTimeMillis() + 2 * HOUR));
		Services.start(load(3 * HOUR));
		assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
	}

	@Test
	public void saveOrExpandWithoutCurrentPlaylistIsAnError() {
		// setUp cleared the current playlist, so SAVE has nothing to write and no file may appear.
		Intent save = intent(PlaylistManager.class, "SAVE");
		save.putExtra(EXTRA + "FILENAME", FILE);
		Services.start(save);
		assertEquals("ERROR_SAVING", next("ERROR").getStringExtra(STATUS));
		assertFalse(app.getFileStreamPath(FILE).exists());
		Services.start(expand(PlaylistManager.class, FILE));
		assertEquals("ERROR_EXPANDING", next("ERROR").getStringExtra(STATUS));
	}

	@Test
	public void cancelReachingTheServiceBeforeTheLoadIsHandledCancelsIt() {
		expandAndSave(PlaylistManager.class, PlaylistManager::setCurrentPlaylist, FILE);
		// The service stops once its queue is empty; the next intents reach a new instance.
		Services.reset();
		// CANCEL is acted on in onStartCommand; the LOAD queued behind it finds the file but is
		// still reported as cancelled.
		Services.start(intent(PlaylistManager.class, "CANCEL"));
		Services.start(PlaylistManager.createLoadIntent(app, FILE));
		// Cancellation is reported both in the broadcast and in the stored status.
		assertEquals("CANCELLED_LOADING", next("ERROR").getStringExtra(STATUS));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.getStatus(app));
	}

	@Test
	public void statusQueriesReadTheStoredStatus() {
		// Writes each status straight into the stored preferences under STATUS as its enum name,
		// so the query methods are checked without running the service.
		SharedPreferences stored = app.getSharedPreferences(
				"com.LanvaTro.dirchihaja.Audioplayer_1586693438_bfffde9e00.PlaylistManager",
				Context.MODE_PRIVATE);
		for (PlaylistStatus status : PlaylistStatus.values()) {
			stored.edit().putString("STATUS", status.name()).commit();
			assertEquals(status, PlaylistManager.getStatus(app));
			// Only LOADING and EXPANDING count as busy.
			assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
					PlaylistManager.isLoadingOrExpanding(app));
		}
	}

	@Test
	public void variantsExpandSaveAndLoadBackLikePlaylistManager() {
		// Each variant gets its own prefix and file name, so its load cannot read a file that an
		// earlier variant saved.
		prefix = Audioplayer_1586689402_4f8f8bf7a3_PlaylistManager.getActionPrefix();
		expandSaveAndLoad(Audioplayer_1586689402_4f8f8bf7a3_PlaylistManager.class,
				Audioplayer_1586689402_4f8f8bf7a3_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1586689402_4f8f8bf7a3_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1586689402_4f8f8bf7a3_PlaylistManager.createLoadIntent(app, "a.dat"));
		prefix = Audioplayer_1586696045_f56432fc7a_PlaylistManager.getActionPrefix();
		expandSaveAndLoad(Audioplayer_1586696045_f56432fc7a_PlaylistManager.class,
				Audioplayer_1586696045_f56432fc7a_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1586696045_f56432fc7a_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1586696045_f56432fc7a_PlaylistManager.createLoadIntent(app, "b.dat"));
		prefix = Audioplayer_1586717373_a433c98918_PlaylistManager.getActionPrefix();
		expandSaveAndLoad(Audioplayer_1586717373_a433c98918_PlaylistManager.class,
				Audioplayer_1586717373_a433c98918_PlaylistManager::setCurrentPlaylist,
				Audioplayer_1586717373_a433c98918_PlaylistManager::getCurrentPlaylist,
				Audioplayer_1586717373_a433c98918_PlaylistManager.createLoadIntent(app, "c.dat"));
	}

	/** As AudioPlayer does: EXPAND the app's arrays into an unexpanded playlist, then save it. */
	private void expandSaveAndLoad(Class<?> service, Consumer<Playlist> setCurrent,
			Supplier<Playlist> current, Intent load) {
		// The file name is read from the load intent, so the save goes to the same file the load
		// will read.
		String file = load.getStringExtra(EXTRA + "FILENAME");
		expandAndSave(service, setCurrent, file);
		assertEquals(expectedItems(), items(current.get()));
		assertEquals(expectedItems(), items(AudioService.playlist));
		// Clearing first means a non-null current playlist afterwards can only come from the load.
		setCurrent.accept(null);
		Services.start(load);
		// The broadcast carries the id of the loaded playlist, which must match the app's playlist
		// id.
		assertEquals(app.getString(R.string.playlist_id),
				next("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = current.get();
		assertNotNull(loaded);
		assertEquals(app.getString(R.string.playlist_title), loaded.title);
		assertEquals(expectedItems(), items(loaded));
	}

	private void expandAndSave(Class<?> service, Consumer<Playlist> setCurrent, String file) {
		// The builder gets only an id and a title; the items come from EXPAND.
		setCurrent.accept(new Playlist.PlaylistBuilder(app.getString(R.string.playlist_id),
				app.getString(R.string.playlist_title)).build());
		Services.start(expand(service, file));
		next("PLAYLIST_EXPANDED");
		// EXPANDED must arrive before SAVED, and the save must report the requested file name.
		assertEquals(file, next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(app.getFileStreamPath(file).isFile());
	}

	private Intent intent(Class<?> service, String action) {
		// The explicit component lets Services.start find the service class; the data URI is null.
		return new Intent(prefix + "action." + action, null, app, service);
	}

	private Intent expand(Class<?> service, String file) {
		Intent intent = intent(service, "EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA + "FILENAME", file);
		// With this flag, one EXPAND both fills the playlist and saves it, so both broadcasts
		// follow.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return intent;
	}

	private Intent load(long maxAge) {
		// Always aimed at PlaylistManager and the app's file, unlike expand, which takes any
		// class.
		Intent intent = intent(PlaylistManager.class, "LOAD");
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/** The next broadcast, which must be the named one of the service under test. */
	private Intent next(String name) {
		// Runs the services and the main looper until a broadcast not yet read has arrived.
		Services.runUntil(() -> got.size() > seen);
		Intent intent = got.get(seen++);
		assertEquals(prefix + "broadcast." + name, intent.getAction());
		return intent;
	}

	private List<String> expectedItems() {
		Resources res = app.getResources();
		String[] files = res.getStringArray(R.array.playlist_files);
		String[] titles = res.getStringArray(R.array.playlist_titles);
		String[] descriptions = res.getStringArray(R.array.playlist_descriptions);
		String[] types = res.getStringArray(R.array.playlist_track_types);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < files.length; i++) {
			// Built from the four arrays by index, so every array needs at least as many entries
			// as playlist_files; with title T, file u, description d and type k, an item reads
			// "T|u|d|k".
			items.add(titles[i] + "|" + files[i] + "|" + descriptions[i] + "|" + types[i]);
		}
		return items;
	}

	private static List<String> items(Playlist playlist) {
		List<String> items = new ArrayList<String>();
		// Uses the same field order and separator as expectedItems, so the lists compare equal
		// only when every field of every item matches in order.
		for (AudioItem item : playlist.items) {
			items.add(item.title + "|" + item.url + "|" + item.description + "|" + item.type);
		}
		return items;
	}
}
