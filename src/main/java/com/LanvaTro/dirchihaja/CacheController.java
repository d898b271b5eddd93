package com.LanvaTro.dirchihaja;

import android.app.PendingIntent;

/** What a client of the download cache may ask of it. */
public interface CacheController {
	/** Told of every change of an item's state. */
	interface CacheStatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	String getCacheDirectory();

	boolean download(String key, boolean overwrite, boolean loadIntoPlayer, PendingIntent autoplayIntent);

	void setItemSize(String key, int sizeInBytes);

	void setItemStateAndSize(String key, int sizeInBytes, CacheItem.CacheState state);

	void setItemState(String key, CacheItem.CacheState state);

	void setItemSaved(String key, boolean saved);

	boolean isFileAvailable(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	String getFileKey(String filename);

	void selectFile(String filename);

	boolean downloadFile(String key);

	boolean deleteFile(String key);

	CacheItem getItem(String key);
}
