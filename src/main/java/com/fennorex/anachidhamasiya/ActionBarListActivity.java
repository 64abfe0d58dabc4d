package com.fennorex.anachidhamasiya;

import android.widget.AdapterView;

/**
 * Abstract base class for list activities that handle item clicks.
 *
 */
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

}
