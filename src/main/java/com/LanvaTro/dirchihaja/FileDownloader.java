package com.LanvaTro.dirchihaja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time on a worker thread, and reports by local
 * broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries
 * all the extras of the request.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.LanvaTro.dirchihaja.FileDownloader.action.CANCEL";

	private static final String BROADCAST_DOWNLOADING = "com.LanvaTro.dirchihaja.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "com.LanvaTro.dirchihaja.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = "com.LanvaTro.dirchihaja.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.LanvaTro.dirchihaja.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.LanvaTro.dirchihaja.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "com.LanvaTro.dirchihaja.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.LanvaTro.dirchihaja.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.LanvaTro.dirchihaja.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.LanvaTro.dirchihaja.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_PROGRESS_BYTES = "com.LanvaTro.dirchihaja.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.LanvaTro.dirchihaja.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.LanvaTro.dirchihaja.extra.ERROR_MESSAGE";

	/** Least time between two PROGRESS broadcasts. */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * URIs whose downloads are cancelled. onStartCommand adds a URI on the main thread, so a
	 * running download sees it between reads and a queued one is dropped when reached. The URI
	 * leaves the set when the queued CANCEL request itself is handled, so later downloads of it
	 * run.
	 */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here so that a cancel takes effect while a download runs.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			if (uri != null) {
				cancelledUris.add(uri);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_CANCEL.equals(action)) {
			// Every download queued before this cancel has been handled.
			cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
		} else if (action == null) {
			download(intent);
		}
	}

	/** Downloads the request's FROM_URI into its TO_PATH. */
	private void download(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		if ((fromUri == null) || (fromUri.length() <= 0) || (toPath == null) || (toPath.length() <= 0)) {
			broadcastError(intent, "Nothing to download");
			return;
		}
		if (cancelledUris.contains(fromUri)) {
			broadcast(intent, BROADCAST_CANCELLED);
			return;
		}
		broadcast(intent, BROADCAST_DOWNLOADING);

		File file = new File(toPath);
		HttpURLConnection connection = null;
		boolean writing = false;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}

			int code = connection.getResponseCode();
			if ((code < 200) || (code >= 300)) {
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}

			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if ((type != null) && (unacceptable != null)) {
				String mimeType = type.split(";")[0].trim();
				for (String unacceptableType : unacceptable) {
					if (mimeType.equalsIgnoreCase(unacceptableType)) {
						broadcastError(intent, "Unacceptable content type " + type);
						return;
					}
				}
			}

			long total = Math.max(0, connection.getContentLength());
			long progress = 0;
			long lastProgressTime = 0;
			InputStream in = connection.getInputStream();
			writing = true;
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) >= 0) {
					if (cancelledUris.contains(fromUri)) {
						out.close();
						file.delete();
						broadcast(intent, BROADCAST_CANCELLED);
						return;
					}
					out.write(buffer, 0, count);
					progress += count;
					long now = System.currentTimeMillis();
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = now;
						broadcastProgress(intent, progress, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			broadcastProgress(intent, progress, total);
			broadcast(intent, BROADCAST_DOWNLOADED);
		} catch (IOException e) {
			// A file is deleted only if this download was writing it.
			if (writing) {
				file.delete();
			}
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** Sends action with all the request's extras. */
	private void broadcast(Intent request, String action) {
		broadcastManager.sendBroadcast(makeBroadcast(request, action));
	}

	private Intent makeBroadcast(Intent request, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null) {
			intent.putExtras(request.getExtras());
		}
		return intent;
	}

	private void broadcastProgress(Intent request, long progress, long total) {
		Intent intent = makeBroadcast(request, BROADCAST_PROGRESS);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
		intent.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String message) {
		Intent intent = makeBroadcast(request, BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}
}
