package com.LanvaTro.dirchihaja;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/** Plays the track it is handed, and keeps the playlist that playback runs through. */
public class AudioService extends Service {
	/** Plays the track whose URL or path is the intent's data. */
	static final String ACTION_PLAY = "com.LanvaTro.dirchihaja.AudioService.action.PLAY";

	/** The playlist last loaded or expanded by the playlist services. */
	static volatile Playlist playlist;

	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getDataString());
		}
		return START_NOT_STICKY;
	}

	private void play(String url) {
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
