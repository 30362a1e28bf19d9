/*
 * Gives the TrackInfoTask base an asset track's data source, reading only the asset's byte range
 * of the package file through the descriptor's offset and length.
 */
package com.lorvonix.martin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, and closes its descriptor.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

	AssetMetadataTask(MetadataCallback callback) {
		this.callback = callback;
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
		finally {
			// Closed in finally, so the descriptor is released even when setDataSource throws.
			fd.close();
		}
	}
}
