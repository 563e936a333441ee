/*
 * Two values only, with no default or unknown answer for consent.
 */
package io.vallelin.locs.xdk.gdpr

/**
 * [ConsentResult] enum, whether the user gave the GDPR consent.
 */
enum class ConsentResult {
    CONSENT_GIVEN,
    CONSENT_NOT_GIVEN
}
