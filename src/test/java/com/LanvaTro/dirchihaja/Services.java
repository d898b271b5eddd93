package com.LanvaTro.dirchihaja;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Test helper that plays the system's part, which Robolectric leaves out: it runs the services
 * that the app starts, one instance of each, and lets the player bind AudioCacheService.
 */
final class Services {
	private static final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
	private static int startId;

	private Services() {
	}

	/**
	 * Stops the services of an earlier test, so that their receivers on the process-wide
	 * LocalBroadcastManager go, and makes a new AudioCacheService bindable.
	 */
	static AudioCacheService reset() {
		for (Service service : running.values()) {
			service.onDestroy();
		}
		running.clear();
		AudioCacheService cache = get(AudioCacheService.class);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		return cache;
	}

	/** The running instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T get(Class<T> type) {
		Service service = running.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			running.put(type, service);
		}
		return (T) service;
	}

	/** Hands the intent to its service, as startService does on a device. */
	@SuppressWarnings("unchecked")
	static void start(Intent intent) {
		try {
			Class<? extends Service> type =
					(Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Service service = get(type);
			// Robolectric lists bindService's intent, which has no action, among the started ones.
			if ((intent.getAction() != null) || (service instanceof IntentService)) {
				service.onStartCommand(intent, 0, ++startId);
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the services started so far and the main thread's work until done is true. */
	static void runUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				start(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}
}
