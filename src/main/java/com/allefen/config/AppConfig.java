/*
 * Starts the app's shared services when the process creates the Application, then follows activity
 * lifecycles to know which activity is in front. The static application field is set first, so the
 * code started after it, and any later caller of getAppContext, can reach the context; calling
 * getAppContext before onCreate fails. The resumed activity is kept in a static field that pause
 * clears.
 */
package com.allefen.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.allefen.content.ContentManager;
import com.allefen.control.ControlManager;
import com.allefen.prefs.FeatureToggle;
import com.allefen.servicesdk.ServiceSDKUtil;
import com.allefen.util.Logger;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import io.vallelin.xlog.XLog;

/**
 * The app's Application: hands out the app context and the activity that is resumed.
 */
public class AppConfig extends Application {

    private static final String LOG_TAG = "com.allefen.config.AppConfig";

    private static AppConfig application;
    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so getAppContext works for the code started below.
        application = this;
        // ContentManager resets the content before ControlManager loads, and ControlManager's load
        // is what fills the rooms.
        ContentManager.init(this);
        ControlManager.instance.load(this);
        // The log address comes from the XLOG_URL setting.
        XLog.init(this, FeatureToggle.get(ConfigKeys.XLOG_URL));
        // the work library's own initializer is not in this manifest, so the app sets it up
        try {
            WorkManager.initialize(this, new Configuration.Builder().build());
        } catch (IllegalStateException e) {
            // an Application made again in the same process (as under tests) finds it set up
            Logger.warn(LOG_TAG, String.valueOf(e.getMessage()));
        }
        ServiceSDKUtil.initSdks(this, ServiceSDKUtil.InitSource.APP_START);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Only the recorded activity clears the field, so if it pauses after another
                // activity has resumed, the newer one is kept.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getAppContext() {
        return application.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    /**
     * The resumed activity, or null while none is.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static PeelAppType getAppType() {
        // A stored value that isn't a constant name makes valueOf throw IllegalArgumentException.
        return PeelAppType.valueOf(FeatureToggle.get(ConfigKeys.APP_TYPE));
    }
}
