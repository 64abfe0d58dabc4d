package com.fennorex.anachidhamasiya;

/**
 * Base of the home screen, from which the app's other screens are opened.
 */
public class DashboardActivity extends AndromoActivity {
}
