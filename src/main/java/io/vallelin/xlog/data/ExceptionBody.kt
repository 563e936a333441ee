package io.vallelin.xlog.data

/**
 * [ExceptionBody] class, the request that sends the stored exceptions as one encoded string.
 */
data class ExceptionBody(val exceptionInfo: String)
