/*
 * Supplies the app's persistence objects to Dagger as singletons. provideDatabase builds the
 * single XLogDb, both DAO providers read from that one instance, and the encoder and DAOs then
 * feed provideLogRepository with the other injected collaborators. Dagger resolves this order from
 * the parameter types, so no method is called by hand.
 */
package io.vallelin.xlog.di.module

import android.arch.persistence.room.Room
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import com.google.gson.Gson

import dagger.Module
import dagger.Provides

import io.vallelin.xlog.config.RemoteConfig
import io.vallelin.xlog.data.Device
import io.vallelin.xlog.data.LogRepository
import io.vallelin.xlog.network.LogRemoteSource
import io.vallelin.xlog.network.exception.ObjectEncoder
import io.vallelin.xlog.persistence.XLogDb
import io.vallelin.xlog.persistence.exceptionlog.ExceptionLogDao
import io.vallelin.xlog.persistence.log.LogDao
import io.vallelin.xlog.scheduler.BaseSchedulerProvider
import io.vallelin.xlog.utils.ExceptionHelper
import io.vallelin.xlog.utils.TimeHelper

import java.util.concurrent.ExecutorService

import javax.inject.Singleton

/**
 * Persistence database name.
 */
private const val DB_NAME = "xlog-db"

/**
 * [PersistenceModule] class dagger module that provides the database, its DAOs,
 * the exceptions encoder and the log repository.
 */
@Module
class PersistenceModule {

    @Provides
    @Singleton
    fun provideDatabase(context: Context): XLogDb {
        // fallbackToDestructiveMigration makes Room drop and recreate the tables when the schema
        // version changes with no migration, so stored logs are lost rather than the app crashing.
        return Room.databaseBuilder(context, XLogDb::class.java, DB_NAME)
                .fallbackToDestructiveMigration()
                .build()
    }

    /**
     * Scoped as a singleton, so every consumer receives the same DAO from the shared database.
     */
    @Provides
    @Singleton
    fun provideExceptionLogDao(db: XLogDb): ExceptionLogDao = db.exceptionLogDao()

    @Provides
    @Singleton
    fun provideLogDao(db: XLogDb): LogDao = db.logDao()


    @Provides
    @Singleton
    fun provideExceptionsEncoder(gson: Gson): ObjectEncoder {
        return object : ObjectEncoder {
            /**
             * Accepts any object, so its type must be one Gson can serialize.
             */
            override fun encode(input: Any): String {
                // JSON-serialize and Base64-encode the UTF-8 bytes
                val jsonString = gson.toJson(input)
                // toByteArray() with no argument uses UTF-8. Base64.DEFAULT wraps lines and adds a
                // trailing newline, so the string "a" becomes the JSON "a" in quotes, three bytes,
                // which encodes to "ImEi" followed by a newline.
                return Base64.encodeToString(
                        jsonString.toByteArray(),
                        Base64.DEFAULT
                )
            }
        }
    }


    @Provides
    @Singleton
    fun provideLogRepository(exceptionHelper: ExceptionHelper,
                             exceptionsEncoder: ObjectEncoder,
                             remoteConfig: RemoteConfig,
                             exceptionLogDao: ExceptionLogDao,
                             logDao: LogDao,
                             executor: ExecutorService,
                             sharedPreferences: SharedPreferences,
                             logRemoteSource: LogRemoteSource,
                             timeHelper: TimeHelper,
                             schedulerProvider: BaseSchedulerProvider,
                             device: Device): LogRepository {
        // Arguments are passed by position, so they must follow the parameter order of
        // LogRepository's constructor.
        return LogRepository(exceptionHelper,
                exceptionsEncoder,
                remoteConfig,
                exceptionLogDao,
                logDao,
                executor,
                sharedPreferences,
                logRemoteSource,
                timeHelper,
                schedulerProvider,
                device)
    }
}
