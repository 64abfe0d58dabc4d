package com.fennorex.anachidhamasiya;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio93103 this$0;

    TrackInfoErrorNotifier(Audio93103 audio) {
        super();
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
