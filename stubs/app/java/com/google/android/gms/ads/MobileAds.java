/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: a plain replacement with only
 * the members the app's ad controllers call. It fills every request with a placeholder ad unless a
 * test has set an error for the requests (setRequestError).
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * The SDK's entry point. Besides initialize, it holds what the stand-in's requests answer.
 */
public class MobileAds {

    private static volatile int requestError = -1;

    /**
     * Empty in this stub, unlike the Mobile Ads SDK, where it initializes the SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }

    /**
     * Makes the requests that follow fail with this AdRequest error code; -1 makes them fill again.
     */
    public static void setRequestError(int errorCode) {
        requestError = errorCode;
    }

    static int getRequestError() {
        return requestError;
    }
}
