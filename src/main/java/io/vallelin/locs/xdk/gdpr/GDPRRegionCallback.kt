/*
 * Declares a single-method callback that receives a GDPRRegionResult.
 */
package io.vallelin.locs.xdk.gdpr

interface GDPRRegionCallback {

    fun onResult(gdprRegionResult: GDPRRegionResult)

}
