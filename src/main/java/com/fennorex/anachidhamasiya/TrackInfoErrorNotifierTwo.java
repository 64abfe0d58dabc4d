package com.fennorex.anachidhamasiya;

import android.widget.Toast;

// Closes the progress dialog of Audio93105 and reports that no track info was found.
final class TrackInfoErrorNotifierTwo implements Runnable {

    private final Audio93105     owner;

    TrackInfoErrorNotifierTwo(final Audio93105 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        // Only dialog 3 is closed here. Unlike the other callbacks, the progress indicator is not
        // hidden and no track info field changes.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
