package com.LanvaTro.dirchihaja;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A playlist: its description and its items, in order. */
public class Playlist {
	public final String id;
	public final String title;
	public final String description;
	public final String source;
	public final String category;
	public final String language;
	public final List<AudioItem> items;

	Playlist(String id, String title, String description, String source, String category,
			String language, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.source = source;
		this.category = category;
		this.language = language;
		this.items = Collections.unmodifiableList(items);
	}

	/**
	 * Reads and writes a playlist file in the app's private storage. The file holds the playlist's
	 * fields and then its items; the file's write time is the playlist's timestamp.
	 */
	static class PlaylistLoader {
		enum SaveMode { NORMAL, CANCEL }

		/** Set to CANCEL from another thread to stop a read or write. */
		volatile SaveMode saveMode = SaveMode.NORMAL;
		/** Write time of the opened file, in milliseconds. */
		long timestamp;

		private final Playlist playlist;
		private DataInputStream input;
		private volatile boolean running;
		private boolean error;

		PlaylistLoader() {
			this(null);
		}

		/** A loader that writes the given playlist. */
		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Opens a playlist file; a missing file throws FileNotFoundException. */
		void open(Context context, String file) throws IOException {
			input = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
			timestamp = context.getFileStreamPath(file).lastModified();
		}

		/** Reads the opened file; returns null when cancelled. */
		Playlist read(Context context) throws IOException {
			running = true;
			try {
				String id = input.readUTF(), title = input.readUTF(), description = input.readUTF(),
						source = input.readUTF(), category = input.readUTF(), language = input.readUTF();
				int count = input.readInt();
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						return null;
					}
					items.add(new AudioItem(input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF()));
				}
				return new Playlist(id, title, description, source, category, language, items);
			} catch (IOException e) {
				error = true;
				throw e;
			} finally {
				running = false;
				input.close();
				input = null;
			}
		}

		/** Writes this loader's playlist to the file; a cancelled write leaves no file. */
		void write(Context context, String file) throws IOException {
			running = true;
			DataOutputStream output = new DataOutputStream(
					new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)));
			try {
				output.writeUTF(text(playlist.id));
				output.writeUTF(text(playlist.title));
				output.writeUTF(text(playlist.description));
				output.writeUTF(text(playlist.source));
				output.writeUTF(text(playlist.category));
				output.writeUTF(text(playlist.language));
				output.writeInt(playlist.items.size());
				for (AudioItem item : playlist.items) {
					if (isCancelled()) {
						throw new IOException("cancelled");
					}
					output.writeUTF(text(item.title));
					output.writeUTF(text(item.description));
					output.writeUTF(text(item.url));
					output.writeUTF(text(item.type));
				}
			} catch (IOException e) {
				error = true;
				context.deleteFile(file);
				throw e;
			} finally {
				running = false;
				output.close();
			}
		}

		boolean isCancelled() {
			return saveMode == SaveMode.CANCEL;
		}

		boolean hasError() {
			return error;
		}

		boolean isRunning() {
			return running;
		}

		/** True while a file is open but not yet read. */
		boolean isPending() {
			return (input != null) && !running;
		}

		private static String text(String value) {
			return (value != null) ? value : "";
		}
	}

	/** Builds a playlist from its fields and the item arrays of its resources. */
	static class PlaylistBuilder {
		final String id;
		final String title;
		String description;
		String source;
		String category;
		String language;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean built;

		PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds one item for each index of the four arrays; stops when cancelled. */
		PlaylistBuilder addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
			running = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				items.add(new AudioItem(titles[i], descriptions[i], files[i], types[i]));
			}
			running = false;
			return this;
		}

		/** Returns the playlist, or null when cancelled. */
		Playlist build() {
			built = true;
			if (cancelled) {
				return null;
			}
			return new Playlist(id, title, description, source, category, language, new ArrayList<AudioItem>(items));
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isRunning() {
			return running;
		}

		/** True until the playlist is built. */
		boolean isPending() {
			return !built && !running;
		}
	}
}
