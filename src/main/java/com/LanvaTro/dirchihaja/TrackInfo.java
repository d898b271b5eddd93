package com.LanvaTro.dirchihaja;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** The metadata a track carries. */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String genre;

	private TrackInfo(String title, String artist, String album, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}

	/**
	 * Reads the metadata of a local file or a remote URL; blocks, so call it off the main thread.
	 *
	 * @return the track's info, or null when it has none.
	 */
	static TrackInfo read(String url) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (url.startsWith("http")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			if (title == null && artist == null && album == null && genre == null) {
				return null;
			}
			return new TrackInfo(title, artist, album, genre);
		} finally {
			retriever.release();
		}
	}
}
