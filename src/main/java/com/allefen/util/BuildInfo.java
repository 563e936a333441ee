/*
 * Reads the app's version name from the package manager and checks email addresses against
 * Android's standard address pattern.
 */
package com.allefen.util;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.allefen.config.AppConfig;

public class BuildInfo {

    public static String getAppVersion() {
        try {
            return AppConfig.getAppContext().getPackageManager()
                    .getPackageInfo(AppConfig.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package manager cannot find the app's own package, callers get an empty
            // string rather than an exception.
            return "";
        }
    }

    public static class Validator {

        public static boolean isValidEmail(String email) {
            return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }
    }
}
