package com.LanvaTro.dirchihaja;

/**
 * A Runnable to be posted to a handler to display the default item properties
 * in the absence of metadata.
 */
final class ShowDefaultTrackInfoRunnable implements Runnable {
	/**
	 * Player instance of the enclosing object.
	 */
	final AudioPlayer audioPlayer;
	/**
	 * Item instance (model) whose info is to be displayed.
	 */
	final AudioItem item;

	/**
	 * Constructor.
	 * 
	 * @param audioPlayer Player instance.
	 * @param item Item whose default properties are displayed.
	 */
	ShowDefaultTrackInfoRunnable(final AudioPlayer audioPlayer, final AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	/**
	 * Sets the item properties when no metadata has been loaded.
	 */
	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		audioPlayer.stopProgress();
		
		// These fields match TrackInfoLoadedListener with null track info; keep the two in step.
		audioPlayer.itemTitle = item.title;
		// Initialize empty fields.
		audioPlayer.trackTitle = "";
		audioPlayer.trackArtist = "";
		audioPlayer.trackAlbum = "";
		audioPlayer.trackComment = "";
		audioPlayer.itemDescription = item.description;
		audioPlayer.refreshTrackInfo();
		
		audioPlayer.trackInfoReady = true;
		audioPlayer.updateControls();
		audioPlayer.showDialog(2);
	}
}
