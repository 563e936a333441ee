/*
 * Reads the debug flag from FeatureToggle under ConfigKeys.DEBUG_ENABLED, afresh at each call.
 */
package com.allefen.util;

import com.allefen.config.ConfigKeys;
import com.allefen.prefs.FeatureToggle;

public class DebugUtil {

    /**
     * Whether the debug session setting is on.
     */
    public static boolean isDebugEnabled() {
        return FeatureToggle.get(ConfigKeys.DEBUG_ENABLED);
    }
}
