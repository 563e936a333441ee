/*
 * Declares a single-method callback that receives an AndroidXDKResult.
 */
package io.vallelin.locs.xdk.initialize

interface AndroidXDKStatusCallback {
    fun onResult(androidXdkResult: AndroidXDKResult)
}
