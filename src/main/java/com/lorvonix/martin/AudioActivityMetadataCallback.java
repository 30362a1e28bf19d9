package com.lorvonix.martin;

/**
 * Fills the track info fields for one item from loaded metadata, then shows dialog 2.
 */
final class AudioActivityMetadataCallback implements MetadataCallback {
    
    final AudioItem item;
 
    AudioActivityMetadataCallback(Audio530157 outerInstance, AudioItem item) {
        this.outer = outerInstance;
        this.item = item;
    }
    @Override
    public final void onMetadataLoaded(TrackMetadata mp3meta) {
        // Closes dialog 3 and cancels the pending retry before showing results.
        outer.removeDialog(3);
        outer.cancelRetryAndResetMetadataRetriever();
        outer.trackInfoTitle = item.title;
        if (mp3meta != null) {
            outer.trackInfoArtist = mp3meta.artist;
            outer.trackInfoAlbum = mp3meta.album;
            outer.trackInfoYear = mp3meta.year;
        } else {
            // Null metadata leaves artist, album and year empty rather than null.
            outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.injectAlbumArt();
        outer.showingTrackInfo = true;
        outer.async(outer.cleanTrackInfoTask);
        outer.showDialog(2);
    }
    final Audio530157 outer;
}
