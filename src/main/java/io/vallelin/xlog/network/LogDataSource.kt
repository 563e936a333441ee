/*
 * The batch calls return the Retrofit response in a Single so the caller can check its status;
 * sendLog only completes or fails.
 */
package io.vallelin.xlog.network

import io.reactivex.Completable
import io.reactivex.Single

import io.vallelin.xlog.data.LogBody

import retrofit2.Response

/**
 * [LogDataSource] interface, where logs and exceptions are sent.
 */
interface LogDataSource {

    fun sendExceptions(encodedExceptions: String): Single<Response<Void>>

    fun sendLog(log: LogBody): Completable

    fun sendLogs(convertedLogBodies: String): Single<Response<Void>>
}
