/*
 * Records a DVR's connection state in the dvr_status preferences.
 */
package com.allefen.util;

import android.content.Context;

public class ProviderHelper {

    /**
     * Keeps whether the provider's DVR is connected, for the device given or all of them (null).
     */
    public static void setDvrStatus(Context context, String providerId, String deviceId, boolean connected) {
        context.getSharedPreferences("dvr_status", Context.MODE_PRIVATE).edit()
                .putBoolean(providerId + (deviceId == null ? "" : "_" + deviceId), connected).apply();
    }
}
