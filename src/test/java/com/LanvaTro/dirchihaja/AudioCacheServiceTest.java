/*
 * Tests the download cache through AudioCacheService under Robolectric, against an HTTP server on
 * the loopback address that serves a 20,000-byte body derived from each request path. A receiver
 * gathers every AudioCache broadcast of six actions into received, and find, await and count look
 * them up by action and by URL or file name. Commands reach the service by calling onStartCommand
 * directly, and background work is driven through Services.runUntil with a condition to wait for.
 * Paths that begin with /slow stop after 1000 bytes until gate opens, so a test can act while a
 * download is under way.
 */
package com.LanvaTro.dirchihaja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache and its files through AudioCacheService, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String P = "com.LanvaTro.dirchihaja.";
	private static final String BROADCAST = P + "AudioCache.broadcast.";
	/**
	 * find matches a broadcast's key against these extras and against FILE.
	 */
	private static final String FROM_URI = P + "extra.FROM_URI";
	private static final String FILENAME = P + "extra.FILENAME";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the receiving thread and read by the waits in each test; tearDown destroys every
	 * service in services.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final List<AudioCacheService> services = new ArrayList<>();
	/** The slow URL sends its first part, counts sent down, then waits for gate. */
	private final CountDownLatch sent = new CountDownLatch(1);
	private final CountDownLatch gate = new CountDownLatch(1);
	/**
	 * Written by the server thread and read by the test thread, hence volatile; it holds the
	 * Accept header of the latest request.
	 */
	private volatile String acceptHeader;
	private HttpServer server;
	private String base;
	private AudioCacheService cache;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			byte[] body = body(path);
			// Paths ending in .html get text/html, which htmlReplyEndsInError expects the cache to
			// turn into an error naming that type.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// A /slow path sends 1000 bytes first and the remaining 19000 after gate opens;
				// any other path writes zero bytes here and then the whole body.
				int first = path.startsWith("/slow") ? 1000 : 0;
				out.write(body, 0, first);
				out.flush();
				if (first > 0) {
					sent.countDown();
					// The wait is capped at 10 seconds, so a test that never opens gate does not
					// hold the server thread for good.
					gate.await(10, TimeUnit.SECONDS);
				}
				out.write(body, first, body.length - first);
			} catch (Exception e) {
				// the client went away (cancelled download)
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		// Only these actions are recorded, so count("DOWNLOADED") counts finished downloads alone.
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
			filter.addAction(BROADCAST + action);
		}
		// A filter must list every category an intent carries for the intent to match, and the
		// downloader's broadcasts add CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The service is recorded through started so that tearDown destroys it.
		cache = started(Services.reset());
	}

	@After
	public void tearDown() {
		// Opening gate first lets a slow handler still waiting finish its write before the server
		// stops.
		gate.countDown();
		server.stop(0);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Destroyed so that their receivers do not act on later tests' broadcasts.
		for (AudioCacheService service : services) {
			service.onDestroy();
		}
	}

	private AudioCacheService started(AudioCacheService service) {
		services.add(service);
		return service;
	}

	private static byte[] body(String path) {
		byte[] body = new byte[20000];
		for (int i = 0; i < body.length; i++) {
			// Each byte depends on the path's hash and its index, so two URLs get different
			// contents; assertFileHolds can then tell that a file holds its own URL's body.
			body[i] = (byte) (path.hashCode() + i * 7);
		}
		return body;
	}

	/** The received AudioCache broadcast of this action for key (FROM_URI, FILENAME or FILE), or null. */
	private Intent find(String action, String key) {
		for (Intent intent : received) {
			if (intent.getAction().equals(BROADCAST + action) &&
					(key.equals(intent.getStringExtra(FROM_URI)) || key.equals(intent.getStringExtra(FILENAME))
							|| key.equals(intent.getStringExtra(P + "extra.FILE")))) {
				return intent;
			}
		}
		return null;
	}

	private Intent await(String action, String key) {
		// Waits until the broadcast has arrived, then returns it.
		Services.runUntil(() -> find(action, key) != null);
		return find(action, key);
	}

	private long count(String action) {
		return received.stream().filter(i -> i.getAction().equals(BROADCAST + action)).count();
	}

	private Intent command(String action, String extra, String value) {
		Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(extra, value);
		cache.onStartCommand(intent, 0, 1);
		return intent;
	}

	private AudioCacheMap readFile(String name) throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		try (InputStream in = app.openFileInput(name)) {
			map.read(in);
		}
		return map;
	}

	private void assertFileHolds(String url) throws Exception {
		// Cutting base off the URL gives the path the server hashed; for base + "/one.mp3" that is
		// "/one.mp3".
		assertArrayEquals(body(url.substring(base.length())),
				Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
	}

	@Test
	public void downloadFetchesBothUrlsAndSavesTheCache() throws Exception {
		String a = base + "/one.mp3", b = base + "/two.mp3";
		cache.selectFile("dl-cache");
		command("DOWNLOAD", FROM_URI, a);
		command("DOWNLOAD", FROM_URI, b);
		// The cache file is saved and both downloads must end before anything is checked.
		await("SAVED", "dl-cache");
		Services.runUntil(() -> count("DOWNLOADED") >= 2);

		assertEquals(2, count("DOWNLOADED"));
		assertEquals(cache.getFilePath(b), find("DOWNLOADED", b).getStringExtra(P + "extra.TO_PATH"));
		assertEquals("audio/*", acceptHeader);
		AudioCacheMap saved = readFile("dl-cache");
		for (String url : new String[] {a, b}) {
			assertFileHolds(url);
			assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
			assertTrue(cache.isFileAvailable(url));
			assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
			assertEquals(cache.getFilePath(url), saved.getFilePath(url));
		}
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cachedUrlIsAlreadyInCacheEvenOfflineButAVanishedFileNeedsTheNetwork() throws Exception {
		String url = base + "/cached.mp3";
		assertTrue(cache.downloadFile(url));
		await("DOWNLOADED", url);

		// With no active network the device counts as offline, yet a URL whose file is in place is
		// still answered with ALREADY_IN_CACHE.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(cache.downloadFile(url));
		assertEquals(cache.getFilePath(url), await("ALREADY_IN_CACHE", url).getStringExtra(P + "extra.TO_PATH"));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);

		assertTrue(new File(cache.getFilePath(url)).delete());
		// Once the file is gone, a download needs the network, so downloadFile returns false and
		// starts no service.
		assertFalse(cache.downloadFile(url));
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void htmlReplyEndsInError() {
		String url = base + "/page.html";
		assertTrue(cache.downloadFile(url));
		Intent error = await("ERROR", url);
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(cache.isFileAvailable(url));
		assertFalse(new File(cache.getFilePath(url)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownloadOnlyOnce() throws Exception {
		String url = base + "/slow.mp3";
		assertTrue(cache.downloadFile(url));
		// The server has sent its first part, so the download is running when the cancel is sent.
		Services.runUntil(() -> sent.getCount() == 0);
		cache.cancelDownload(url);
		Services.runUntil(() -> true); // hands the CANCEL to FileDownloader
		// Releasing the server only after the cancel has been handed over means the downloader
		// meets the cancelled URI between reads and deletes the partial file.
		gate.countDown();
		Services.runUntil(() -> cache.getItem(url).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isFileAvailable(url));
		assertFalse(new File(cache.getFilePath(url)).exists());

		// The queued CANCEL request removed the URI from the downloader's cancelled set, so a new
		// download of the same URL runs to the end.
		assertTrue(cache.downloadFile(url));
		await("DOWNLOADED", url);
		assertFileHolds(url);
	}

	@Test
	public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
		String url = base + "/gone.mp3";
		cache.downloadFile(url);
		await("DOWNLOADED", url);
		String path = cache.getFilePath(url);

		command("DELETE", FROM_URI, url);
		assertEquals(path, await("DELETED", url).getStringExtra(P + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isFileAvailable(url));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
		// Nothing is left to delete, so a second delete returns false.
		assertFalse(cache.deleteFile(url));
	}

	@Test
	public void savedCacheLoadsIntoANewServiceAndUnchangedIsNotSavedAgain() {
		String url = base + "/kept.mp3";
		cache.setItemStateAndSize(url, 42, CacheItem.CacheState.DOWNLOADED);
		Intent save = command("SAVE_CACHE", FILENAME, "save-cache");
		await("SAVED", "save-cache");
		// Nothing changed since the save, so an ONLY_IF_CHANGED save starts no service.
		cache.onStartCommand(save.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
		assertNull(shadowOf(app).peekNextStartedService());

		// Registering null for the file means getCache returns null until LOAD_CACHE reads the
		// saved file back into the new service.
		AudioCacheService.registerCache("save-cache", null);
		cache.onDestroy();
		services.remove(cache);
		cache = started(Robolectric.buildService(AudioCacheService.class).create().get());
		command("LOAD_CACHE", FILENAME, "save-cache");
		Services.runUntil(() -> AudioCacheService.getCache("save-cache") != null);
		cache.selectFile("save-cache");
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
		assertEquals(42, cache.getItem(url).size);
	}

	@Test
	public void changeWhileASaveRunsIsSavedByTheNextSave() throws Exception {
		cache.setItemState(base + "/before.mp3", CacheItem.CacheState.DOWNLOADED);
		Intent save = command("SAVE_CACHE", FILENAME, "busy-cache");
		shadowOf(Looper.getMainLooper()).idle();
		// The saver service is started by hand so the test can act while it runs.
		Services.start(shadowOf(app).getNextStartedService());
		// Waits until the saver has written the file and its SAVED reply waits on the main thread.
		for (int i = 0; (i == 0 || shadowOf(Looper.getMainLooper()).isIdle()) && i < 1000; i++) {
			Thread.sleep(10);
		}
		// This change comes after the file was written, so the file lacks it and the next
		// ONLY_IF_CHANGED save must start a service.
		cache.setItemState(base + "/during.mp3", CacheItem.CacheState.DOWNLOADED);
		await("SAVED", "busy-cache");
		cache.onStartCommand(save.putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
		assertNotNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void mergeAndDeleteFoldsASavedFileInAndDeletesItOnce() throws Exception {
		String mine = base + "/mine.mp3", theirs = base + "/theirs.mp3";
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setState(theirs, CacheItem.CacheState.DOWNLOADED);
		// The old file holds only theirs, which the merge must bring into merge-cur.
		AudioCacheSaver.save(app, "merge-old", old);
		cache.selectFile("merge-cur");
		cache.setItemState(mine, CacheItem.CacheState.DOWNLOADED);

		cache.mergeAndDeleteFile("merge-old");
		await("LOADED", "merge-old");
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(theirs).state);
		assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(mine).state);
		assertTrue(AudioCacheService.getCache("merge-cur").contains(theirs));
		assertNull(AudioCacheService.getCache("merge-old"));
		Services.runUntil(() -> !app.getFileStreamPath("merge-old").exists());

		// The file was merged and deleted already, so a second merge starts no service.
		cache.mergeAndDeleteFile("merge-old");
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void downloadEndingAfterTheFileChangedIsRecordedInTheOldFile() throws Exception {
		String url = base + "/slow-old.mp3";
		cache.selectFile("old-cache");
		assertTrue(cache.downloadFile(url));
		Services.runUntil(() -> sent.getCount() == 0);
		// Changing file while a download runs saves old-cache first; the download's result is then
		// recorded in old-cache and not in new-cache.
		cache.selectFile("new-cache");
		await("SAVED", "old-cache");
		gate.countDown();
		String path = await("DOWNLOADED", url).getStringExtra(P + "extra.TO_PATH");

		assertFalse(cache.isCached(url));
		AudioCacheMap old = readFile("old-cache");
		assertEquals(CacheItem.CacheState.DOWNLOADED, old.getState(url));
		assertTrue(old.isSaved(url));
		assertEquals(path, old.getFilePath(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCache("old-cache").getState(url));
		assertArrayEquals(body("/slow-old.mp3"), Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void mapPastItsSizeDropsTheEldestAndDeletesOnlyASavedFile() throws Exception {
		File file = new File(app.getCacheDir(), "eldest.mp3"), partial = new File(app.getCacheDir(), "partial.mp3");
		Files.write(file.toPath(), new byte[] {1});
		Files.write(partial.toPath(), new byte[] {2});
		List<String> told = new ArrayList<>();
		// A map sized 1 whose listener records each dropped key with its file name and whether the
		// file was deleted.
		AudioCacheMap map = new AudioCacheMap(1, (key, name, ok) -> told.add(key + " " + name + " " + ok));
		map.setDownloaded("a", file.getPath());
		map.setFilename("b", partial.getName()); // not saved: its file is not the cache's to delete
		// Adding c takes the map past its size, so a and b are dropped, but only a, which was
		// marked downloaded, has its file deleted and is reported.
		map.setState("c", CacheItem.CacheState.READY);

		assertFalse(file.exists());
		assertTrue(partial.exists());
		assertFalse(map.contains("a") || map.contains("b"));
		assertTrue(map.contains("c"));
		assertEquals(List.of("a " + file.getPath() + " true"), told);
	}
}
