/*
 * Reads the wall clock in epoch milliseconds, behind an injectable class.
 */
package io.vallelin.xlog.utils

import javax.inject.Inject

/**
 * [TimeHelper] class, the clock of the library.
 */
class TimeHelper @Inject constructor() {

    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
