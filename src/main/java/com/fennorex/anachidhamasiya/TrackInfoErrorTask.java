/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.fennorex.anachidhamasiya;

import android.widget.Toast;

final class TrackInfoErrorTask
		implements Runnable {
	final Audio93106 outer;

	TrackInfoErrorTask(Audio93106 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
