/*
 * Two values only, with no answer for a region that is unknown.
 */
package io.vallelin.locs.xdk.gdpr

/**
 * [GDPRRegionResult] enum, whether the device is in the GDPR region.
 */
enum class GDPRRegionResult {
    IN_GDPR_REGION,
    OUTSIDE_GDPR_REGION
}
