package io.vallelin.xlog.data

/**
 * [LogBody] class, one log as the log service receives it.
 */
data class LogBody(val level: String,
                   val message: String,
                   val time: Long)
