package com.LanvaTro.dirchihaja;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports the result on the main thread. */
public class AsyncFileDeleter extends AsyncTask<String,Void,Boolean> {
	/** Told on the main thread whether the file was deleted. */
	public interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	public AsyncFileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return (paths.length > 0) && (paths[0] != null) && new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onResult(deleted);
		}
	}
}
