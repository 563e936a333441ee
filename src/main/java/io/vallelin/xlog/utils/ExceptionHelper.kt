package io.vallelin.xlog.utils

import javax.inject.Inject

/**
 * [ExceptionHelper] class, turns a throwable into the text that is stored and sent.
 */
class ExceptionHelper @Inject constructor() {

    /**
     * The throwable's stack trace, its causes included.
     */
    fun getStackTrace(throwable: Throwable): String = throwable.stackTraceToString()
}
