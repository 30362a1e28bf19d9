package com.lorvonix.martin;

import android.widget.Toast;

/**
 * Closes the progress dialog, drops the pending retry and tells the user by toast that track info could not
 * be fetched.
 */
final class AudioActivityToastTask implements Runnable {

    AudioActivityToastTask(Audio530157 outerInstance) {
        this.outer = outerInstance;
    }
  
    @Override
    public final void run() {
        outer.removeDialog(Audio530157.DIALOG_GETTING_TRACK_INFO);
        outer.cancelRetryAndResetMetadataRetriever();
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    final Audio530157 outer;
}
