package com.weltavik.sdfasfawetqads;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether all went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteResultListener {
		void onDeleteFinished(boolean result);
	}

	private final DeleteResultListener listener;

	public DeleteFileTask(DeleteResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = true;
		for (String path : paths) {
			result &= new File(path).delete();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		listener.onDeleteFinished(result);
	}
}
