/*
 * Declares a single-method callback that receives a RequestResult status.
 */
package io.vallelin.locs.xdk.gdpr

interface StatusCallback {

    fun onResultStatus(requestResult: RequestResult)

}
