/*
 * Builds AndroidXDKResult status messages for three cases: missing location permission, a failed
 * send and a successful send. Each result is logged under the "AndroidXDK" tag, at warning level
 * for the failures and info level for success, and then forwarded through
 * AndroidXDK.sendAndroidXDKStatus.
 */
package io.vallelin.locs.xdk.initialize

import android.util.Log

object AndroidXDKStatusHelper
{
    fun notifyLocationPermissionMissing() {
        val androidXDKResult = AndroidXDKResult(
                androidXDKStatusCode = AndroidXDKStatus.LOCATION_PERMISSION_MISSING,
                info = "The app does not have location permission, " +
                        "will not initialize. Please initialize again after location permission is granted.")
        Log.w("AndroidXDK", androidXDKResult.info.toString())
        AndroidXDK.sendAndroidXDKStatus(androidXDKResult)
    }

    // The throwable is attached to the result and appended to the log line; a null throwable
    // prints as "null".
    fun failedToSentDataPoints(size: Int = 0, throwable: Throwable?) {
        val xdkResult = AndroidXDKResult(AndroidXDKStatus.DATA_SENT_FAILURE,
                "Failed to send $size data points. Will try again later.", throwable)
        Log.w("AndroidXDK", "${xdkResult.info}. $throwable")
        AndroidXDK.sendAndroidXDKStatus(xdkResult)
    }

    fun successfullySentDataPoints(size: Int = 0) {
        val xdkResult = AndroidXDKResult(AndroidXDKStatus.DATA_SENT_SUCCESSFUL,
                "Successfully sent $size data points.")
        Log.i("AndroidXDK", xdkResult.info.toString())
        AndroidXDK.sendAndroidXDKStatus(xdkResult)
    }
}
