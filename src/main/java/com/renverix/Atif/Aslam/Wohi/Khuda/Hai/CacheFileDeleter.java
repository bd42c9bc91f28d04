/*
 * A one-shot AsyncTask: doInBackground deletes only the first path given, and onPostExecute passes
 * on File.delete's result, which is false when the file was missing or could not be removed.
 */
package com.renverix.Atif.Aslam.Wohi.Khuda.Hai;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() off the main thread, then tells the callback on
 * the main thread whether it is gone.
 */
public class CacheFileDeleter extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleted(boolean success);
	}

	private final DeleteCallback callback;

	public CacheFileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// A null callback is allowed; the file is deleted either way.
		if(callback != null) callback.onDeleted(success);
	}
}
