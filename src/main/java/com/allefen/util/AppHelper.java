package com.allefen.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.allefen.app.AppConstants;
import com.allefen.config.AppConfig;
import com.allefen.content.model.ProgramAiring;
import com.allefen.prefs.FeatureToggle;
import com.allefen.ui.model.CWStreamingVideoProgram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers shared by the app's screens.
 */
public class AppHelper {

    /**
     * A dimension resource in dp, whatever the screen's density.
     */
    public static float getDimension(Context context, int resId) {
        return context.getResources().getDimension(resId) / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Whether the app of this package is installed on the device.
     */
    public static boolean isPackageInstalled(String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            AppConfig.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Puts a program launched in a streaming app first in the continue-watching list, in place of
     * an earlier entry with the same deep link.
     */
    public static void addStreamingProgram(ProgramAiring airing, String providerName, String deepLink, CWStreamingVideoProgram program) {
        program.setAiring(airing);
        program.setProviderName(providerName);
        program.setDeepLink(deepLink);
        List<CWStreamingVideoProgram> programs = new ArrayList<>(Arrays.asList(FeatureToggle.get(AppConstants.CONTINUE_WATCHING_PROGRAMS)));
        programs.removeIf(p -> deepLink.equals(p.getDeepLink()));
        programs.add(0, program);
        FeatureToggle.put(AppConstants.CONTINUE_WATCHING_PROGRAMS, programs.toArray(new CWStreamingVideoProgram[0]));
    }

    /**
     * Whether the lock screen shows.
     */
    public static boolean isOnLockScreen() {
        KeyguardManager keyguard = (KeyguardManager) AppConfig.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
    }
}
