/*
 * Declares Retrofit endpoints for a single log and for a batch. The single log comes back as a
 * Completable that errors on a non-2xx reply, while the batch returns a Response the caller must
 * check itself.
 */
package io.vallelin.xlog.network.log

import io.reactivex.Completable
import io.reactivex.Single

import io.vallelin.xlog.data.BatchedLogRequest
import io.vallelin.xlog.data.LogRequest

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * [LogApi] interface, the log service's API for logs.
 */
interface LogApi {

    @POST("log")
    fun sendLog(@Body logRequest: LogRequest): Completable

    @POST("logs")
    fun sendLogs(@Body batchedLogRequest: BatchedLogRequest): Single<Response<Void>>
}
