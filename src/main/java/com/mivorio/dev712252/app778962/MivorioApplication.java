/*
 * Application class that installs MultiDex early. On creation it stores its resources and context
 * in static fields for app-wide access, then forces two singletons into existence around
 * FlurryAgent and ad setup.
 */
package com.mivorio.dev712252.app778962;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
    private static Resources appResources;
    private static Context appContext;

    private a sdkLoader;

    public static Resources getAppResources() {
        return appResources;
    }
    public static Context getAppContext() {  return appContext; }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before any class from a secondary dex file is loaded.
        android.support.multidex.MultiDex.install(this);
    }

    @Override public void onCreate() {
        super.onCreate();

        sdkLoader = a.a;
        // The static getters return null until onCreate has run.
        appResources = getResources();
        appContext = getApplicationContext();

        // Touching the holder forces the startup singleton to be created now
        StartupSingleton startupSingleton = StartupSingleton.InstanceHolder.INSTANCE;
        FlurryAgent.setVersionName("5.0.13");
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withLogLevel(Log.VERBOSE)
                .withListener(new AppLaunchListener())
                .build(this, "YOUR_FLURRY_API_KEY");

        AdHelper.initialize();

        // The deferred singleton is touched last, after ad setup.
        DeferredSingleton deferredSingleton = DeferredSingleton.InstanceHolder.INSTANCE;
    }
}
