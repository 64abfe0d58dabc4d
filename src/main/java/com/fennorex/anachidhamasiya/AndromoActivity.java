package com.fennorex.anachidhamasiya;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout and toolbar, with Up to the parent screen
 * and an About item in the options menu.
 */
public class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be reached with Up: a parent that the screen names in
     * getParentClassNamesArray and that this app declares.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String navigationStyle) {
            return parentOf(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** Sets the screen's layout; a screen overrides it with its own. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Told of the toolbar and control colours of a colour swatch; -1 is no colour. */
    protected void onToolbarSwatchReady(int color, int controlColor) {
    }

    /** The class names of the screens that Up may lead to, the first declared one first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Adds the About item; aboutAsAction shows it in the toolbar when there is room. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean aboutAsAction) {
        MenuItem about = menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
        about.setShowAsAction(aboutAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        String parent = item.getItemId() == android.R.id.home ? parentOf(this) : null;
        if (parent != null) {
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent the screen names that this app declares, or null. */
    private static String parentOf(Activity activity) {
        if (activity instanceof AndromoActivity) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not declared by this app: try the next one.
                }
            }
        }
        return null;
    }
}
