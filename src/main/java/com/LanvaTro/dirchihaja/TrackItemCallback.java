package com.LanvaTro.dirchihaja;

/**
 * Callback passing a loaded track of the specified item to the player.
 */
final class TrackItemCallback implements TrackLoader.TrackCallback {
	/**
	 * Player instance of the enclosing object.
	 */
	final AudioPlayer audioPlayer;
	/**
	 * Item whose track is loaded.
	 */
	final AudioItem item;

	/**
	 * Constructor.
	 * 
	 * @param audioPlayer Player instance.
	 * @param item Item whose track is loaded.
	 */
	TrackItemCallback(final AudioPlayer audioPlayer, final AudioItem item) {
		this.audioPlayer = audioPlayer;
		this.item = item;
	}

	/**
	 * Passes the loaded track to the player.
	 * 
	 * @param track the loaded track.
	 */
	@Override
	public final void onTrackLoaded(TrackItem track) {
		audioPlayer.handleTrack(item, track);
	}

	@Override
	public final void onError(String url, int error) {
		// Remember the url for error codes -3 and -1.
		if (TrackLoader.ERROR_DOWNLOADING == error || TrackLoader.ERROR_NO_NETWORK == error) {
			audioPlayer.pendingUrl = url;
		}
	}

}
