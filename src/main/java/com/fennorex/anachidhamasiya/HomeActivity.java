/*
 * Shows the player screens as a plain text list and starts the screen whose row is tapped.
 */
package com.fennorex.anachidhamasiya;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the player screens by their titles and opens the one tapped.
 */
public class HomeActivity extends ActionBarListDashboardActivity {

    /**
     * SCREENS and TITLES are parallel arrays: entry i of each belongs to the same screen. Both
     * must keep the same length and order, or a row's title would start a different screen.
     */
    private static final Class<?>[] SCREENS = {Audio93103.class, Audio93104.class, Audio93105.class, Audio93106.class};
    private static final int[] TITLES = {R.string.Audio93103_activity_title, R.string.Audio93104_activity_title,
            R.string.Audio93105_activity_title, R.string.Audio93106_activity_title};

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        // The title resource ids are turned into strings here because the ArrayAdapter shows each
        // element's text.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // The activity is its own click listener, so taps arrive in onItemClick below.
        list.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes SCREENS directly because the rows were built from TITLES in the
        // same order, so tapping the second row starts Audio93104.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
