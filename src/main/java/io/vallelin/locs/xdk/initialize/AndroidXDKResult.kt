package io.vallelin.locs.xdk.initialize

/**
 * [AndroidXDKResult] class, a status with its message and the throwable behind it, if any.
 */
data class AndroidXDKResult(val androidXDKStatusCode: AndroidXDKStatus,
                            val info: String?,
                            val throwable: Throwable? = null)
