package com.fennorex.anachidhamasiya;

import android.app.Application;

/**
 * Stand-in for the base application class of the AirBop push-notification service, which is not
 * part of this build: a plain Application that registers for no notifications.
 */
public class AirBopApplication extends Application {
}
