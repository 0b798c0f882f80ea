/*
 * doInBackground deletes only the first path passed to execute and returns false for no path, a
 * null path or a failed delete; onPostExecute hands that result to the optional listener on the
 * main thread.
 */
package com.fenvavio.hmadanashawati;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute and reports the result on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteResultListener {
		void onDeleted(boolean success);
	}

	private final DeleteResultListener listener;

	public DeleteFileTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onDeleted(success);
		}
	}
}
