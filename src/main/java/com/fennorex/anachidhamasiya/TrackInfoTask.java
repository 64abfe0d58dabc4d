package com.fennorex.anachidhamasiya;

import android.os.AsyncTask;

/**
 * A background fetch of what the track-info dialog shows about a track; the screens hold the
 * running one so that they can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
