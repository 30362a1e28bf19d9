package com.lorvonix.martin;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast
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
        outer.removeDialog(3);
        outer.cancelRetryAndResetMetadataRetriever();
        outer.async(outer.cleanTrackInfoTask);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.injectAlbumArt();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio530157 outer;
}
