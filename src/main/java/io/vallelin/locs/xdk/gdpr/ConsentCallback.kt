/*
 * Declares a single-method callback that receives a ConsentResult.
 */
package io.vallelin.locs.xdk.gdpr

interface ConsentCallback {

    fun onResult(consentResult: ConsentResult)

}
