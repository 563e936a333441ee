/*
 * Declares the Retrofit endpoint that posts an ExceptionBody to the relative path exceptions and
 * returns the raw response, whatever its status.
 */
package io.vallelin.xlog.network.exception

import io.reactivex.Single

import io.vallelin.xlog.data.ExceptionBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * [ExceptionApi] interface, the log service's API for exceptions.
 */
interface ExceptionApi {

    @POST("exceptions")
    fun sendExceptions(@Body exceptionBody: ExceptionBody): Single<Response<Void>>
}
