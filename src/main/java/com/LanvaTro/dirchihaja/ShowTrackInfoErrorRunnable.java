package com.LanvaTro.dirchihaja;

import android.widget.Toast;

/**
 * Runnable to be posted to a handler to display that the track info
 * could not be obtained.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
	/**
	 * Player instance of the enclosing object.
	 */
	final AudioPlayer audioPlayer;

	/**
	 * Constructor.
	 * 
	 * @param audioPlayer Player instance.
	 */
	ShowTrackInfoErrorRunnable(final AudioPlayer audioPlayer) {
		this.audioPlayer = audioPlayer;
	}

	/**
	 * Dismisses the dialog and shows an error message.
	 */
	@Override
	public final void run() {
		// Only dialog 3 is removed; progress, fields and trackInfoReady are left untouched. Toast
		// needs a Context and a Looper thread, hence the posting to a handler.
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
