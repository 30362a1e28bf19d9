package com.lorvonix.martin;

import android.media.MediaMetadataRetriever;

/**
 * Tags and embedded picture of a track.
 */
class TrackMetadata {

	String title;
	String artist;
	String album;
	String year;
	byte[] albumArt;

	/**
	 * Reads from a retriever that already has its data source; null when it gives nothing at all.
	 */
	static TrackMetadata read(MediaMetadataRetriever r) {
		TrackMetadata metadata = new TrackMetadata();
		metadata.title = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		metadata.albumArt = r.getEmbeddedPicture();
		if (metadata.title == null && metadata.artist == null && metadata.album == null
				&& metadata.year == null && metadata.albumArt == null) {
			return null;
		}
		return metadata;
	}
}
