package com.lorvonix.martin;

/**
 * Receives the metadata of a track, or null when it has none.
 */
interface MetadataCallback {
	void onMetadataLoaded(TrackMetadata metadata);
}
