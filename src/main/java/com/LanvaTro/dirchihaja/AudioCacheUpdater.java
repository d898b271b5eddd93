package com.LanvaTro.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records downloads in cache files that are not current. SET_DOWNLOADED marks KEY as saved and
 * DOWNLOADED at PATH in the cache file AUDIO_CACHE_FILENAME (its registered map, else the map read
 * from the file, else a new one) and saves the file. Replies by local broadcast with SAVED or
 * ERROR and all the request's extras. It runs in the foreground, as it is started with
 * startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.LanvaTro.dirchihaja.AudioCacheUpdater.action.SET_DOWNLOADED";

	private static final String BROADCAST_SAVED = "com.LanvaTro.dirchihaja.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_ERROR = "com.LanvaTro.dirchihaja.AudioCacheUpdater.broadcast.ERROR";

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.LanvaTro.dirchihaja.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.LanvaTro.dirchihaja.extra.KEY";
	private static final String EXTRA_PATH = "com.LanvaTro.dirchihaja.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildForegroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent == null) || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String action = BROADCAST_ERROR;
		if ((filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0) &&
				(path != null) && (path.length() > 0)) {
			try {
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if (cache == null) {
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					if (getFileStreamPath(filename).isFile()) {
						AudioCacheLoader.load(this, filename, cache);
					}
				}
				cache.setDownloaded(key, path);
				AudioCacheSaver.save(this, filename, cache);
				action = BROADCAST_SAVED;
			} catch (IOException e) {
				// reported as ERROR
			}
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent.getExtras() != null) {
			reply.putExtras(intent.getExtras());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
