package io.vallelin.xlog.data

/**
 * [BatchedLogRequest] class, the request that sends a batch of logs as one converted string.
 */
data class BatchedLogRequest(val batchedLogs: String)
