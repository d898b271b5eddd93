package com.LanvaTro.dirchihaja;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private file FILENAME into the map registered under FILENAME, registering a new
 * map if there is none, and replies by local broadcast with LOADED, FILE_NOT_FOUND or ERROR,
 * echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_LOADED = "com.LanvaTro.dirchihaja.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.LanvaTro.dirchihaja.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_ERROR = "com.LanvaTro.dirchihaja.AudioCacheLoader.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.LanvaTro.dirchihaja.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.LanvaTro.dirchihaja.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/** Reads the app-private file filename into cache. */
	static void load(Context context, String filename, AudioCacheMap cache) throws IOException {
		InputStream in = context.openFileInput(filename);
		try {
			cache.read(in);
		} finally {
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String action;
		if ((filename == null) || (filename.length() <= 0)) {
			action = BROADCAST_ERROR;
		} else if (!getFileStreamPath(filename).isFile()) {
			action = BROADCAST_FILE_NOT_FOUND;
		} else {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			try {
				load(this, filename, cache);
				// Registered only once read, so a failed load leaves no empty map behind.
				AudioCacheService.registerCache(filename, cache);
				action = BROADCAST_LOADED;
			} catch (IOException e) {
				action = BROADCAST_ERROR;
			}
		}

		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
