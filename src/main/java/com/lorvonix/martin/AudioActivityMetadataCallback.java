package com.lorvonix.martin;

/**
 * Fills the track info fields for one item from loaded metadata, then shows the track info dialog.
 */
final class AudioActivityMetadataCallback implements MetadataCallback {
    
    final AudioItem item;
 
    AudioActivityMetadataCallback(Audio530157 outerInstance, AudioItem item) {
        this.outer = outerInstance;
        this.item = item;
    }
    @Override
    public final void onMetadataLoaded(TrackMetadata mp3meta) {
        // Closes the progress dialog and cancels the pending retry before showing results.
        outer.removeDialog(Audio530157.DIALOG_GETTING_TRACK_INFO);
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
        outer.showDialog(Audio530157.DIALOG_TRACK_INFO);
    }
    final Audio530157 outer;
}
