package com.LanvaTro.dirchihaja;

/** Told when a track's info has been read. */
interface TrackInfoListener {
	/** @param trackInfo the track's info, or null if it has none. */
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
