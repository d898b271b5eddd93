package com.LanvaTro.dirchihaja;

import java.io.File;

/** Finds the track to play for an item: its cached file, else its remote URL. */
final class TrackLoader {
	/** Error code: no network to stream the item from. */
	static final int ERROR_NO_NETWORK = -1;
	/** Error code: the cache is still downloading the item. */
	static final int ERROR_DOWNLOADING = -3;

	/** Told of the track found, or of why there is none. */
	interface TrackCallback {
		void onTrackLoaded(TrackItem track);

		void onError(String url, int error);
	}

	private final CacheController cache;

	/** @param cache the download cache, or null while it is not bound. */
	TrackLoader(CacheController cache) {
		this.cache = cache;
	}

	void load(AudioItem item, TrackCallback callback) {
		if (cache != null) {
			String path = cache.getFilePath(item.url);
			if (cache.isFileAvailable(item.url) && new File(path).exists()) {
				callback.onTrackLoaded(new TrackItem(path));
				return;
			}
			CacheItem.CacheState state = cache.getItem(item.url).state;
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				callback.onError(item.url, ERROR_DOWNLOADING);
				return;
			}
		}
		if (NetworkUtils.isAvailable()) {
			callback.onTrackLoaded(new TrackItem(item.url));
		} else {
			callback.onError(item.url, ERROR_NO_NETWORK);
		}
	}
}
