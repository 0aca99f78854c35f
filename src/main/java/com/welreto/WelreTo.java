/*
 * Sets up process-wide state when the application starts. It keeps the application context in a
 * static field, hands it to SettingsManager and gives the shared ImageLoader a default
 * configuration. Other classes rely on these being ready before they run.
 */
package com.welreto;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.welreto.manager.SettingsManager;

/**
 * The application: keeps the application context for classes that have none of their own.
 */
public class WelreTo extends Application {

    /**
     * Set once per application object in onCreate and read through getAppContext.
     */
    private static Context context;

    /**
     * Returns null until onCreate has run; UpnpUtil checks for that case before using it.
     */
    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // SettingsManager needs its context before any of its getters or setters run.
        SettingsManager.getInstance().setContext(context);

        // The adapters load thumbnails through ImageLoader.getInstance().displayImage.
        // A loader left over from an earlier application object in the same process is replaced.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }
}
