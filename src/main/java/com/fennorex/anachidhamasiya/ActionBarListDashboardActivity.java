package com.fennorex.anachidhamasiya;

import android.widget.AdapterView;

/**
 * Abstract base class for dashboard activities that handle item clicks.
 */
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}
