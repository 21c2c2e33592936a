package com.weltavik.sdfasfawetqads;

import android.os.AsyncTask;

/**
 * Base of the tasks that get a track's info in the background. A screen keeps the running one in a
 * field and cancels it when it goes; a cancelled task calls no one. Otherwise the result goes to
 * the task's callback on the main thread.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {

	private final Callback callback;

	TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(Object result) {
		callback.onFinish(result);
	}
}
