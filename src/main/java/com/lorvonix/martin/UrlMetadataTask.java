package com.lorvonix.martin;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
class UrlMetadataTask extends TrackInfoTask<String> {

	UrlMetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url) {
		retriever.setDataSource(url, new HashMap<String, String>());
	}
}
