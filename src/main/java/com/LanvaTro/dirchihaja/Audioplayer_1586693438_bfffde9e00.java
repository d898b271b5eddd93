/*
 * Extends AudioPlayer with the status and info fields that its nested callbacks write, and holds
 * those callbacks. TrackItemCallback passes a loaded track on to handleTrack or stores an error
 * message. The info listener and the default runnable run on the main thread, close progress
 * dialog 3, fill the info fields, call refreshTrackInfo and then show dialog 2, while the error
 * runnable only closes dialog 3 and shows a toast. Each callback keeps the activity and item it
 * was built with.
 */
package com.LanvaTro.dirchihaja;

import android.widget.Toast;

/** AudioPlayer under another name, with the fields its track and track info helpers fill in. */
public class Audioplayer_1586693438_bfffde9e00 extends AudioPlayer {
	/**
	 * Last error message from a track load; written only by TrackItemCallback.onError.
	 */
	String trackStatusMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoUrl;
	/**
	 * Set once dialog 2 has been requested by either info path.
	 */
	boolean infoDialogShown;

	static final class TrackItemCallback implements TrackLoader.TrackCallback {
		final Audioplayer_1586693438_bfffde9e00 activity;
		final AudioItem item;

		TrackItemCallback(Audioplayer_1586693438_bfffde9e00 activity, AudioItem audioItem) {
			this.activity = activity;
			item = audioItem;
		}

		@Override
		public final void onTrackLoaded(TrackItem trackItem) {
			// Hands the track over with the item this callback was made for, which may no longer
			// be the selected one.
			activity.handleTrack(item, trackItem);
		}

		@Override
		public final void onError(String message, int code) {
			// Only codes -3 and -1 store the message. Any other code leaves trackStatusMessage
			// unchanged.
			if (code == TrackLoader.ERROR_DOWNLOADING || code == TrackLoader.ERROR_NO_NETWORK) {
				activity.trackStatusMessage = message;
			}
		}
	}

	static final class TrackInfoLoadedListener implements TrackInfoListener {
		final Audioplayer_1586693438_bfffde9e00 activity;
		final AudioItem item;

		TrackInfoLoadedListener(Audioplayer_1586693438_bfffde9e00 activity, AudioItem audioItem) {
			this.activity = activity;
			item = audioItem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			// Closes dialog 3 before dialog 2 is filled in and shown.
			activity.removeDialog(3);
			activity.stopProgress();
			activity.infoTitle = item.title;
			// A null trackInfo gives the same empty artist, album and genre as the default path.
			if (trackInfo != null) {
				activity.infoArtist = trackInfo.artist;
				activity.infoAlbum = trackInfo.album;
				activity.infoGenre = trackInfo.genre;
			} else {
				activity.infoArtist = "";
				activity.infoAlbum = "";
				activity.infoGenre = "";
			}
			// The comment field is cleared on this path too; nothing from trackInfo is copied into
			// it.
			activity.infoComment = "";
			activity.infoUrl = item.url;
			activity.refreshTrackInfo();
			activity.infoDialogShown = true;
			// Refreshes the buttons before dialog 2 opens.
			activity.updateControls();
			activity.showDialog(2);
		}
	}

	static final class ShowDefaultTrackInfoRunnable implements Runnable {
		final Audioplayer_1586693438_bfffde9e00 activity;
		final AudioItem item;

		ShowDefaultTrackInfoRunnable(Audioplayer_1586693438_bfffde9e00 activity, AudioItem audioItem) {
			this.activity = activity;
			item = audioItem;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.stopProgress();
			// Unlike the loaded path, the buttons are refreshed before the fields are filled.
			activity.updateControls();
			activity.infoTitle = item.title;
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
			activity.infoComment = "";
			activity.infoUrl = item.url;
			activity.refreshTrackInfo();
			activity.infoDialogShown = true;
			activity.showDialog(2);
		}
	}

	static final class ShowTrackInfoErrorRunnable implements Runnable {
		final Audioplayer_1586693438_bfffde9e00 activity;

		ShowTrackInfoErrorRunnable(Audioplayer_1586693438_bfffde9e00 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Closes dialog 3 and shows a long toast.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
