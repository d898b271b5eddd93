package com.LanvaTro.dirchihaja;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: items keyed by source URI, in the order they were added, and the folder
 * their files are saved in. It holds at most its size in items; past it the eldest item is
 * dropped and its saved file deleted. Methods are synchronized because the saver and loader use
 * the map on their worker threads.
 */
public class AudioCacheMap {
	/** Told when the file of a dropped item has been deleted, or could not be. */
	public interface FileDeleteListener {
		void onFileDeleted(String key, String filename, boolean success);
	}

	/** A map that holds nothing; its size of 0 drops every item put into it. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/* Listeners, set directly by the owner of the map */
	CacheController.CacheStatusListener statusListener;
	FileDeleteListener deleteListener;

	/** Maximum number of items. */
	private final int size;
	/** Folder of the items' files; "" until set, loaded or first asked for. */
	private String directory = "";
	private final LinkedHashMap<String,CacheItem> items;

	AudioCacheMap(int size, FileDeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String,CacheItem>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
				if (size() <= AudioCacheMap.this.size) {
					return false;
				}
				dropFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	/** Deletes the saved file of an item leaving the map, and tells deleteListener. */
	private void dropFile(String key, CacheItem item) {
		if (!item.saved || (item.filename.length() <= 0)) {
			return;
		}
		File file = new File(getDirectory(), item.filename);
		if (file.exists()) {
			boolean success = file.delete();
			if (deleteListener != null) {
				deleteListener.onFileDeleted(key, file.getPath(), success);
			}
		}
	}

	/** Returns the item for key, adding a new one if there is none. */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	private void notifyStatus(String key, CacheItem.CacheState state) {
		CacheController.CacheStatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	/**
	 * The folder of the cached files. A map without one takes the public music folder of the
	 * device's storage the first time it is asked, so that it is saved with the map.
	 */
	public synchronized String getDirectory() {
		if (directory.length() <= 0) {
			directory = Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_MUSIC).getAbsolutePath();
		}
		return directory;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** The item for key, or CacheItem.empty() when the map does not know key. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	public synchronized boolean isSaved(String key) {
		return getItem(key).saved;
	}

	/** The path of key's file in the folder, or "" when key has no file name. */
	public synchronized String getFilePath(String key) {
		String filename = getItem(key).filename;
		if (filename.length() <= 0) {
			return "";
		}
		return getDirectory() + "/" + filename;
	}

	/** The key whose file name (or path) is filename, or "" when there is none. */
	public synchronized String getKey(String filename) {
		for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
			String name = entry.getValue().filename;
			if ((name.length() > 0) && (name.equals(filename) ||
					(getDirectory() + "/" + name).equals(filename))) {
				return entry.getKey();
			}
		}
		return "";
	}

	public void setState(String key, CacheItem.CacheState state) {
		synchronized (this) {
			obtain(key).state = state;
		}
		notifyStatus(key, state);
	}

	public void setStateAndSize(String key, int sizeInBytes, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = obtain(key);
			item.size = sizeInBytes;
			item.state = state;
		}
		notifyStatus(key, state);
	}

	public synchronized void setSize(String key, int sizeInBytes) {
		obtain(key).size = sizeInBytes;
	}

	public synchronized void setSaved(String key, boolean saved) {
		obtain(key).saved = saved;
	}

	public synchronized void setFilename(String key, String filename) {
		obtain(key).filename = (filename != null) ? filename : "";
	}

	/**
	 * Records key as saved and DOWNLOADED in the file at path. A map with no folder or no items
	 * takes the file's folder as its own.
	 */
	public void setDownloaded(String key, String path) {
		File file = new File(path);
		synchronized (this) {
			if ((directory.length() <= 0) || items.isEmpty()) {
				String parent = file.getParent();
				directory = (parent != null) ? parent : "";
			}
			CacheItem item = obtain(key);
			item.filename = file.getName();
			item.saved = true;
		}
		setState(key, CacheItem.CacheState.DOWNLOADED);
	}

	/**
	 * Makes a file name for key from the last segment of its path, keeping letters, digits, '.',
	 * '-' and '_'. A number is added before the extension until the name is used by no other item
	 * and by no file in the folder other than key's own.
	 */
	public synchronized String createFilename(String key) {
		String name = (key != null) ? key : "";
		int cut = name.indexOf('?');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		cut = name.indexOf('#');
		if (cut >= 0) {
			name = name.substring(0, cut);
		}
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if ((name.length() <= 0) || name.startsWith(".")) {
			name = "audio" + name;
		}

		String base = name;
		String extension = "";
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			base = name.substring(0, dot);
			extension = name.substring(dot);
		}

		String own = getItem(key).filename;
		String candidate = name;
		for (int n = 1; isTaken(candidate, key, own); n++) {
			candidate = base + "-" + n + extension;
		}
		return candidate;
	}

	/** true if filename belongs to an item other than key's, or to a file that is not key's. */
	private boolean isTaken(String filename, String key, String own) {
		for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(key) && filename.equalsIgnoreCase(entry.getValue().filename)) {
				return true;
			}
		}
		return !filename.equals(own) && new File(getDirectory(), filename).exists();
	}

	/**
	 * Adds copies of the other map's items whose keys this map does not hold. A map with no
	 * folder or no items takes the other's folder.
	 */
	public void merge(AudioCacheMap other) {
		String otherDirectory;
		List<Map.Entry<String,CacheItem>> otherItems;
		synchronized (other) {
			otherDirectory = other.directory;
			otherItems = new ArrayList<Map.Entry<String,CacheItem>>(other.items.entrySet());
		}
		synchronized (this) {
			if ((otherDirectory.length() > 0) && ((directory.length() <= 0) || items.isEmpty())) {
				directory = otherDirectory;
			}
			for (Map.Entry<String,CacheItem> entry : otherItems) {
				if (!items.containsKey(entry.getKey())) {
					CacheItem from = entry.getValue();
					CacheItem item = CacheItem.empty();
					item.state = from.state;
					item.filename = from.filename;
					item.size = from.size;
					item.saved = from.saved;
					items.put(entry.getKey(), item);
				}
			}
		}
	}

	/**
	 * Writes the folder, the number of items, then each item's key, state name, file name, size
	 * and saved flag.
	 */
	public synchronized void write(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeUTF(directory);
		data.writeInt(items.size());
		for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			data.writeUTF(entry.getKey());
			data.writeUTF(item.state.name());
			data.writeUTF(item.filename);
			data.writeInt(item.size);
			data.writeBoolean(item.saved);
		}
		data.flush();
	}

	/**
	 * Reads what write wrote and merges it into this map, so items already held are kept. On an
	 * error nothing is merged.
	 */
	public void read(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		AudioCacheMap loaded = new AudioCacheMap(Integer.MAX_VALUE, null);
		loaded.directory = data.readUTF();
		int count = data.readInt();
		for (int i = 0; i < count; i++) {
			String key = data.readUTF();
			CacheItem item = CacheItem.empty();
			try {
				item.state = CacheItem.CacheState.valueOf(data.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown cache state", e);
			}
			item.filename = data.readUTF();
			item.size = data.readInt();
			item.saved = data.readBoolean();
			loaded.items.put(key, item);
		}
		merge(loaded);
	}
}
