/*
 * Sent inside an AndroidXDKResult to each registered status callback.
 */
package io.vallelin.locs.xdk.initialize

/**
 * [AndroidXDKStatus] enum, the status codes that the status callbacks receive.
 */
enum class AndroidXDKStatus {
    INITIALIZED,
    LOCATION_PERMISSION_MISSING,
    DATA_SENT_FAILURE,
    DATA_SENT_SUCCESSFUL
}
