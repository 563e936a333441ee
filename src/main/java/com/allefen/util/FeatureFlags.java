/*
 * Reads whether troubleshooting is on from the ConfigKeys.TROUBLESHOOT_ENABLED toggle.
 */
package com.allefen.util;

import com.allefen.config.ConfigKeys;
import com.allefen.prefs.FeatureToggle;

public class FeatureFlags {

    public static boolean isTroubleshootEnabled() {
        return FeatureToggle.get(ConfigKeys.TROUBLESHOOT_ENABLED);
    }
}
