/*
 * Every provider is @Singleton, so within one component all users share the same Gson, executor,
 * preferences, Retrofit and API objects. Retrofit is built from the named address, with the shared
 * Gson as its converter and RxJava 2 call adapters, and both APIs are created from it.
 */
package io.vallelin.xlog.di.module

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import com.google.gson.Gson

import dagger.Module
import dagger.Provides

import io.vallelin.xlog.data.Device
import io.vallelin.xlog.network.exception.ExceptionApi
import io.vallelin.xlog.network.log.LogApi
import io.vallelin.xlog.scheduler.BaseSchedulerProvider
import io.vallelin.xlog.scheduler.SchedulerProvider

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.inject.Named
import javax.inject.Singleton

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Name of the log service's address in the graph; it ends with a slash.
 */
const val LOG_SERVICE_URL = "logServiceUrl"

/**
 * Preferences file of the library.
 */
private const val PREFS_NAME = "xlog"

/**
 * [XLogModule] class dagger module that provides what the [PersistenceModule] stands on: the
 * JSON converter, the background executor, the preferences, the device and the two APIs of the
 * log service.
 */
@Module
class XLogModule {

    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    /**
     * One thread, so database writes and sends run one after the other.
     */
    @Provides
    @Singleton
    fun provideExecutor(): ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * A private-mode file; the repository keeps its last-sent time here.
     */
    @Provides
    @Singleton
    fun provideSharedPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Provides
    @Singleton
    fun provideSchedulerProvider(): BaseSchedulerProvider = SchedulerProvider()

    /**
     * Filled from Build and the app's package name when first needed, then reused for every
     * request.
     */
    @Provides
    @Singleton
    fun provideDevice(context: Context): Device =
            Device(Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT, context.packageName)

    /**
     * Retrofit's baseUrl rejects an address whose path does not end with a slash, so this object
     * fails to build otherwise. The RxJava 2 calls run on whatever scheduler the subscriber picks,
     * here the io scheduler in LogRepository.
     */
    @Provides
    @Singleton
    fun provideRetrofit(@Named(LOG_SERVICE_URL) logServiceUrl: String, gson: Gson): Retrofit {
        return Retrofit.Builder()
                .baseUrl(logServiceUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
    }

    @Provides
    @Singleton
    fun provideExceptionApi(retrofit: Retrofit): ExceptionApi = retrofit.create(ExceptionApi::class.java)

    @Provides
    @Singleton
    fun provideLogApi(retrofit: Retrofit): LogApi = retrofit.create(LogApi::class.java)
}
