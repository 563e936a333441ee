/*
 * Given to a StatusCallback once for each GDPR opt-in or opt-out request.
 */
package io.vallelin.locs.xdk.gdpr

/**
 * [RequestResult] enum, how a GDPR request to the location SDK's service ended.
 */
enum class RequestResult {
    SUCCESS,
    FAILURE
}
