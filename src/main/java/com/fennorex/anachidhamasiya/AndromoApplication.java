/*
 * Application subclass that installs MultiDex before startup, turns LeakCanary watching off, keeps
 * the application's resources and context in static fields, and forces the Registry and
 * ConfigStore holders and AdBannerHelper to initialize at launch.
 */
package com.fennorex.anachidhamasiya;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.leakcanary.RefWatcher;

/**
 * Custom application class.
 */
public class AndromoApplication extends AirBopApplication {

    private RefWatcher refWatcher;
    private static Resources resources;
    private static Context appContext;

    /** The application context, for parts that have no context of their own. */
    static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so secondary dex files are available before
        // any other startup code runs.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The DISABLED watcher leaves leak watching off.
        refWatcher = RefWatcher.DISABLED;

        // These statics are null until this point, so getAppContext returns null if called before
        // onCreate runs.
        resources = this.getResources();
        appContext = this.getApplicationContext();
        
        // Initialize singleton/static classes
        Registry registry = Registry.Holder.INSTANCE;
        // Reading Registry.Holder.INSTANCE above and ConfigStore.Holder.INSTANCE below forces
        // those classes to initialize now rather than on first use; the locals themselves are
        // never read.
        AdBannerHelper.initialize();
        ConfigStore configStore = ConfigStore.Holder.INSTANCE;
    }
}
