package com.LanvaTro.dirchihaja;

/** What the cache knows of one audio file: its state, its file name in the cache folder, its size and whether it is saved there. */
public class CacheItem {
	/** The states a cached item goes through. */
	public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public CacheState state = CacheState.READY;
	public String filename = "";
	public int size;
	public boolean saved;

	/** Returns a new item that holds nothing. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
