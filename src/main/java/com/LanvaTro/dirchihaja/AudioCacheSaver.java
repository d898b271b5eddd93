package com.LanvaTro.dirchihaja;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app-private file
 * FILENAME, and replies by local broadcast with SAVED or ERROR. It runs in the foreground, as it
 * is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_SAVED = "com.LanvaTro.dirchihaja.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.LanvaTro.dirchihaja.AudioCacheSaver.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.LanvaTro.dirchihaja.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification the cache file services show while in the foreground, on the "audio_cache"
	 * channel that AudioCacheService, which starts them, creates.
	 */
	static Notification buildForegroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.app_name))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	/** Writes cache to the app-private file filename. */
	static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			cache.write(out);
		} finally {
			out.close();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, buildForegroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String action = BROADCAST_ERROR;
		if (cache != null) {
			try {
				save(this, filename, cache);
				action = BROADCAST_SAVED;
			} catch (IOException e) {
				// reported as ERROR
			}
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
