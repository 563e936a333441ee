/*
 * Reads the remote-only mode from the REMOTE_ONLY feature toggle, afresh at each call.
 */
package com.allefen.util;

import com.allefen.config.ConfigKeys;
import com.allefen.prefs.FeatureToggle;

public class FormFactorUtil {

    /**
     * Whether the app runs as a remote only, without TV listings.
     */
    public static boolean isRemoteOnly() {
        return FeatureToggle.get(ConfigKeys.REMOTE_ONLY);
    }
}
