/*
 * Catching Throwable stops Errors as well as exceptions here, and whatever the action changed
 * before it threw is left as it is.
 */
package io.vallelin.common.utils

import io.vallelin.xlog.XLog

/**
 * [SafeActionUtils] object, runs an action that must not throw into its caller.
 */
object SafeActionUtils {

    /**
     * Runs the action; any throwable it raises is reported through XLog and goes no further.
     */
    @JvmStatic
    fun tryCatchThrowable(action: () -> Unit) {
        try {
            action()
        } catch (exc: Throwable) {
            XLog.w(exc)
        }
    }
}
