/*
 * Runnable that removes the screen's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package com.fennorex.anachidhamasiya;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio93103 outer;

    TrackInfoErrorNotifier(Audio93103 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
