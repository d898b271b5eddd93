package com.LanvaTro.dirchihaja;

/**
 * Listener that shows the info of the specified item once its track info
 * has been loaded.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	/**
	 * Player instance of the enclosing object.
	 */
	final AudioPlayer audioPlayer;
	/**
	 * Item whose display info is joined to the supplied track info.
	 */
	final AudioItem item;

	/**
	 * Constructor.
	 * 
	 * @param audioPlayer Player instance.
	 * @param item Item to be displayed.
	 */
	TrackInfoLoadedListener(final AudioPlayer audioPlayer, final AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	/**
	 * Update title, artist, and album fields of the player.
	 * 
	 * @param trackInfo loaded track info, or null if none exists.
	 */
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// Same order as ShowDefaultTrackInfoRunnable: the dialog and progress are cleared before
		// the fields are set.
		audioPlayer.removeDialog(3);
		audioPlayer.stopProgress();
		
		audioPlayer.itemTitle = item.title;
		// Empty fields in case no metadata exists.
		if (null != trackInfo) {
			audioPlayer.trackTitle = trackInfo.title;
			audioPlayer.trackArtist = trackInfo.artist;
			audioPlayer.trackAlbum = trackInfo.album;
		} else {
			audioPlayer.trackTitle = "";
			audioPlayer.trackArtist = "";
			audioPlayer.trackAlbum = "";
		}
		// The comment is always cleared, even when metadata exists.
		audioPlayer.trackComment = "";
		audioPlayer.itemDescription = item.description;
		
		audioPlayer.refreshTrackInfo();
		
		// The flag is set before updateControls, so the controls are updated with track info
		// already marked ready.
		audioPlayer.trackInfoReady = true;
		audioPlayer.updateControls();

		// Shown only after all fields have been refreshed.
		audioPlayer.showDialog(2);
	}

}
