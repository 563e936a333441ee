package io.vallelin.xlog.network

import io.vallelin.xlog.data.BatchedLogRequest
import io.vallelin.xlog.data.ExceptionBody
import io.vallelin.xlog.data.LogBody
import io.vallelin.xlog.data.LogRequest
import io.vallelin.xlog.network.exception.ExceptionApi
import io.vallelin.xlog.network.log.LogApi

import io.reactivex.Completable
import io.reactivex.Single

import javax.inject.Inject

import retrofit2.Response

/**
 * [LogRemoteSource] class that handles sending log and exceptions to the server. Implements the
 * [LogDataSource] interface.
 *
 * @param exceptionApi send exceptions to server interface.
 * @param logApi send logs to server interface.
 *
 * @constructor injects the exception and log APIs.
 *
 * @see [ExceptionApi]
 * @see [LogApi]
 * @see [LogDataSource]
 */
open class LogRemoteSource
@Inject constructor(val exceptionApi: ExceptionApi,
                    private val logApi: LogApi): LogDataSource {

    // The string goes out unchanged as exceptionInfo, so any encoding must already be applied by
    // the caller.
    override fun sendExceptions(encodedExceptions: String): Single<Response<Void>> {
        val exceptionBody = ExceptionBody(
                exceptionInfo = encodedExceptions
        )
        return exceptionApi.sendExceptions(exceptionBody)
    }

    // A single log returns Completable, so the caller sees only success or error, not the HTTP
    // response as the other two calls do.
    override fun sendLog(log: LogBody): Completable {
        val logRequest = LogRequest(
                log = log
        )
        return logApi.sendLog(logRequest)
    }

    // The batch travels as one pre-converted string, not as a list of bodies.
    override fun sendLogs(convertedLogBodies: String): Single<Response<Void>> {
        val batchedLogRequest = BatchedLogRequest(
                batchedLogs = convertedLogBodies
        )
        return logApi.sendLogs(batchedLogRequest)
    }

}
