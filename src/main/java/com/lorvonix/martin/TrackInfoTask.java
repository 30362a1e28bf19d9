package com.lorvonix.martin;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that load track info for the track info dialog. The screen keeps
 * the running one so it can cancel it. A tag reader hands its result to the MetadataCallback on
 * the main thread, or runs failureTask when the track can't be read at all.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

	/**
	 * Told the tags of a track; any of them may be null.
	 */
	interface Listener {
		void onMetadataLoaded(String title, String artist, String album, String year);
	}

	MetadataCallback callback;
	TrackMetadata metadata;
	Runnable failureTask;
	private boolean failed;

	/**
	 * Sets the retriever's data source for the task's parameter.
	 */
	void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException {
	}

	@Override
	protected Void doInBackground(P... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, params[0]);
			metadata = TrackMetadata.read(retriever);
		}
		catch (IOException | RuntimeException e) {
			failed = true;
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (failed && failureTask != null) {
			failureTask.run();
		}
		else if (callback != null) {
			callback.onMetadataLoaded(metadata);
		}
	}
}
