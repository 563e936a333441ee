package io.vallelin.xlog.data

/**
 * [LogRequest] class, the request that sends one log.
 */
data class LogRequest(val log: LogBody)
