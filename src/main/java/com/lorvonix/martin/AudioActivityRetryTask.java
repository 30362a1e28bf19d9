package com.lorvonix.martin;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and Shoutcast
 * text are cleared.
 */
final class AudioActivityRetryTask implements Runnable {
    
    final AudioItem item;

    AudioActivityRetryTask(Audio530157 outerInstance, AudioItem item) {
        this.outer = outerInstance;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio530157.DIALOG_GETTING_TRACK_INFO);
        outer.cancelRetryAndResetMetadataRetriever();
        outer.async(outer.cleanTrackInfoTask);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.injectAlbumArt();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio530157.DIALOG_TRACK_INFO);
    }

    final Audio530157 outer;
}
