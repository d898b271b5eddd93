package com.LanvaTro.dirchihaja;

/** A playable track: the cached local file or the remote URL of an item. */
final class TrackItem {
	final String url;

	TrackItem(String url) {
		this.url = url;
	}
}
