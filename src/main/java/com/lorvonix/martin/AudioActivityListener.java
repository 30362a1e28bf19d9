/*
 * Receives Shoutcast track info for one AudioItem and passes it to the owning Audio530157; on
 * error code -3 or -1 it stores the failing media URL in the activity's lastBadHtml.
 */
package com.lorvonix.martin;

final class AudioActivityListener implements ShoutcastInfoFetcher.TrackInfoListener {
    
    final AudioItem item;

    AudioActivityListener(Audio530157 outerInstance, AudioItem item) {
        this.outer = outerInstance;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo trackInfo) {
        outer.onTrackInfoReady(item, trackInfo);
    }

    @Override
    public final void onError(String mediaUrl, int errorCode) {
        // keep the unparsed text for these error codes
        if (errorCode == -3
         || errorCode == -1) {
            outer.lastBadHtml = mediaUrl;
        }
    }
    final Audio530157 outer;
}
