/*
 * Answers whether voice can and may be used: support comes from the package manager's microphone
 * feature, and the user's toggle is read only when that feature exists.
 */
package com.allefen.voice;

import android.content.pm.PackageManager;

import com.allefen.config.AppConfig;
import com.allefen.config.ConfigKeys;
import com.allefen.prefs.FeatureToggle;

public class VoiceManager {

    /**
     * Voice needs a microphone.
     */
    public static boolean isVoiceSupported() {
        return AppConfig.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Whether the user has voice turned on, where it is supported.
     */
    public static boolean isVoiceEnabled() {
        return isVoiceSupported() && FeatureToggle.get(ConfigKeys.VOICE_ENABLED);
    }
}
