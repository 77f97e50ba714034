/*
 * Sets up process-wide services when the app process starts and clears stored credentials when it
 * ends. onCreate stores the application context in a static field that other helpers read through
 * getAppContext(). It then runs the initializers in an order where later steps depend on earlier
 * ones. attachBaseContext installs MultiDex before onCreate runs.
 */
package com.cynovia.commercial.sales.cvp;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.b.a.n;
import com.b.a.u;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiClient;
import com.cynovia.commercial.sales.cvp.serviceapi.SecureStore;
import com.cynovia.commercial.sales.cvp.util.AppInitializer;
import com.cynovia.commercial.sales.cvp.util.DeviceInfo;
import com.cynovia.commercial.sales.cvp.util.ImageLoader;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.commercial.sales.cvp.util.StartupInitializer;
import com.urbanairship.k;

/**
 *
 * CvpApplication is a class to store application wide data / configurations
 *
 */
public class CvpApplication extends Application {

    /**
     * Null until onCreate assigns it, so getAppContext() returns null if it is called before then.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StartupInitializer.initialize();
        // Assigned before any initializer below, because the image loader setup reads it back
        // through getAppContext().
        appContext = getApplicationContext();
        AppInitializer.initialize(appContext);
        ApiClient.initialize(appContext);

        LocaleManager.loadLocales(appContext);

        //Setting up the image loader
        ImageLoader.requestManager = new n(getAppContext());
        u.a(new u.a_2(getAppContext())
                        .a(ImageLoader.requestManager)
                        .a()
        );
        // Must run before isJenkinsBuild(), which reads the version name that this call fills in.
        DeviceInfo.init(appContext);

        if (DeviceInfo.isJenkinsBuild()) {
            com.a.a.a_2.a(this);
        }

        com.urbanairship.r.a(this);
        k.a = 2;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        com.a.a.a_2.a();
        SecureStore.clearCredentials();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
