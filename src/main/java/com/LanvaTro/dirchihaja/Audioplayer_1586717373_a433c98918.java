/*
 * Extends AudioPlayer with fields that hold the last track error message and the track info to be
 * shown: title, artist, album, genre, comment, path and whether to show it. The nested callbacks
 * and runnables each keep a reference to the activity and write into these fields directly. The
 * track callback passes a loaded track to handleTrack and keeps an error message only for download
 * or no-network errors. The info listener and the default runnable both remove dialog 3, stop
 * progress, fill the info fields, call refreshTrackInfo, set showTrackInfo and show dialog 2. The
 * error runnable only removes dialog 3 and shows a toast.
 */
package com.LanvaTro.dirchihaja;

import android.widget.Toast;

/** AudioPlayer under another name, with the fields its track and track info helpers fill in. */
public class Audioplayer_1586717373_a433c98918 extends AudioPlayer {
	/**
	 * Written only by TrackItemCallback.onError.
	 */
	String trackErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean showTrackInfo;

	static final class TrackItemCallback
		implements TrackLoader.TrackCallback {
		final Audioplayer_1586717373_a433c98918 activity;
		final AudioItem item;

		TrackItemCallback(final Audioplayer_1586717373_a433c98918 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(final TrackItem track) {
			this.activity.handleTrack(this.item, track);
		}

		@Override
		public final void onError(final String message, final int code) {
			// Any other error code leaves trackErrorMessage holding its earlier value.
			if (code == TrackLoader.ERROR_DOWNLOADING || code == TrackLoader.ERROR_NO_NETWORK) {
				this.activity.trackErrorMessage = message;
			}
		}
	}

	static final class TrackInfoLoadedListener
		implements TrackInfoListener {
		final Audioplayer_1586717373_a433c98918 activity;
		final AudioItem item;

		TrackInfoLoadedListener(final Audioplayer_1586717373_a433c98918 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
			this.activity.removeDialog(3);

			this.activity.stopProgress();

			this.activity.infoTitle = this.item.title;

			// A null trackInfo gives empty strings for artist, album and genre, never nulls.
			if (trackInfo != null) {
				this.activity.infoArtist = trackInfo.artist;
				this.activity.infoAlbum = trackInfo.album;
				this.activity.infoGenre = trackInfo.genre;
			} else {
				this.activity.infoArtist = "";
				this.activity.infoAlbum = "";
				this.activity.infoGenre = "";
			}

			// The comment is cleared on both paths, and the path is the item's URL.
			this.activity.infoComment = "";
			this.activity.infoPath = this.item.url;

			this.activity.refreshTrackInfo();

			this.activity.showTrackInfo = true;

			this.activity.updateControls();

			this.activity.showDialog(2);
		}
	}

	static final class ShowDefaultTrackInfoRunnable
		implements Runnable {
		final Audioplayer_1586717373_a433c98918 activity;

		final AudioItem item;

		ShowDefaultTrackInfoRunnable(final Audioplayer_1586717373_a433c98918 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			this.activity.removeDialog(3);

			this.activity.stopProgress();

			// Here updateControls runs before the info fields and showTrackInfo are set, unlike in
			// TrackInfoLoadedListener.
			this.activity.updateControls();

			this.activity.infoTitle = this.item.title;
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
			this.activity.infoComment = "";
			this.activity.infoPath = this.item.url;

			this.activity.refreshTrackInfo();

			this.activity.showTrackInfo = true;

			this.activity.showDialog(2);
		}
	}

	static final class ShowTrackInfoErrorRunnable
		implements Runnable {
		final Audioplayer_1586717373_a433c98918 activity;

		ShowTrackInfoErrorRunnable(final Audioplayer_1586717373_a433c98918 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Progress is not stopped here, and the info fields keep their earlier values.
			this.activity.removeDialog(3);
			Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
