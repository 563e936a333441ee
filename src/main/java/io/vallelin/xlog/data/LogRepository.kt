/*
 * Each report becomes a row on the caller's thread, then is inserted and followed by one send
 * attempt on the executor. A send reads up to batchSize rows, wraps them with the device and waits
 * for the remote source. It deletes exactly those rows only when the answer is a success. Every
 * accepted request also stamps LAST_SENT_KEY in the preferences.
 */
package io.vallelin.xlog.data

import android.content.SharedPreferences
import android.util.Log

import com.google.gson.Gson

import io.reactivex.Single

import io.vallelin.xlog.config.RemoteConfig
import io.vallelin.xlog.network.LogRemoteSource
import io.vallelin.xlog.network.exception.ObjectEncoder
import io.vallelin.xlog.persistence.exceptionlog.ExceptionLogDao
import io.vallelin.xlog.persistence.exceptionlog.ExceptionLogEntity
import io.vallelin.xlog.persistence.log.LogDao
import io.vallelin.xlog.persistence.log.LogEntity
import io.vallelin.xlog.scheduler.BaseSchedulerProvider
import io.vallelin.xlog.utils.ExceptionHelper
import io.vallelin.xlog.utils.TimeHelper

import java.util.concurrent.ExecutorService

import retrofit2.Response

private const val TAG = "LogRepository"

/**
 * Key of the time when the log service last took a request.
 */
const val LAST_SENT_KEY = "xlog.last.sent"

/**
 * [LogRepository] class that keeps the reported logs and exceptions in the database and sends
 * them to the log service: the exceptions as the exceptions encoder's string, the logs as one
 * batch. Rows are removed once the log service took them, and are sent again with the next report
 * otherwise. Database work and sends run on the executor, one after the other.
 */
class LogRepository(private val exceptionHelper: ExceptionHelper,
                    private val exceptionsEncoder: ObjectEncoder,
                    private val remoteConfig: RemoteConfig,
                    private val exceptionLogDao: ExceptionLogDao,
                    private val logDao: LogDao,
                    private val executor: ExecutorService,
                    private val sharedPreferences: SharedPreferences,
                    private val logRemoteSource: LogRemoteSource,
                    private val timeHelper: TimeHelper,
                    private val schedulerProvider: BaseSchedulerProvider,
                    private val device: Device) {

    private val gson = Gson()

    /**
     * Stores the throwable as an exception row, then sends the stored exceptions.
     */
    fun saveException(level: String, throwable: Throwable) {
        // The stack trace and the time are taken here, on the reporting thread, so the row keeps
        // the moment of the report even while the executor is busy.
        val exceptionLog = ExceptionLogEntity(level = level,
                info = exceptionHelper.getStackTrace(throwable),
                time = timeHelper.currentTimeMillis())
        // Insert and send share one task, so a send never runs before its own row is stored.
        executor.execute {
            exceptionLogDao.insert(exceptionLog)
            sendExceptions()
        }
    }

    /**
     * Stores the throwable as a log row, then sends the stored logs.
     */
    fun saveLog(level: String, throwable: Throwable) {
        val log = LogEntity(level = level,
                message = exceptionHelper.getStackTrace(throwable),
                time = timeHelper.currentTimeMillis())
        executor.execute {
            logDao.insert(log)
            sendLogs()
        }
    }

    private fun sendExceptions() {
        // For example, with batchSize 100 and 250 rows stored, this sends 100, and the other 150
        // wait for later reports, one batch per report.
        val exceptionLogs = exceptionLogDao.getExceptionLogs(remoteConfig.batchSize)
        if (exceptionLogs.isEmpty()) return
        // Exceptions go as the encoder's string over the device and rows, while logs below are
        // converted with Gson instead.
        val encoded = exceptionsEncoder.encode(mapOf("device" to device, "exceptions" to exceptionLogs))
        if (isTaken(logRemoteSource.sendExceptions(encoded))) {
            // Deletes the rows that were read, not whatever is stored now, so rows inserted
            // meanwhile stay for a later send.
            exceptionLogDao.delete(exceptionLogs)
        }
    }

    private fun sendLogs() {
        val logs = logDao.getLogs(remoteConfig.batchSize)
        if (logs.isEmpty()) return
        // Each row is mapped to a LogBody before Gson converts the list beside the device.
        val converted = gson.toJson(mapOf("device" to device, "logs" to logs.map { it.toLogBody() }))
        if (isTaken(logRemoteSource.sendLogs(converted))) {
            logDao.delete(logs)
        }
    }

    /**
     * Waits for the request, made on the io scheduler; true when the log service took it.
     */
    private fun isTaken(request: Single<Response<Void>>): Boolean {
        return try {
            // blockingGet holds the executor's single thread until the answer comes, which keeps
            // sends and inserts in order. A refusing status gives false, and a thrown error is
            // caught below.
            val taken = request.subscribeOn(schedulerProvider.io()).blockingGet().isSuccessful
            if (taken) {
                // Only accepted requests update LAST_SENT_KEY; apply writes it in the background.
                sharedPreferences.edit().putLong(LAST_SENT_KEY, timeHelper.currentTimeMillis()).apply()
            } else {
                Log.w(TAG, "the log service refused the request")
            }
            taken
        } catch (exc: Throwable) {
            // not through XLog, which would report this failure again
            Log.w(TAG, exc)
            false
        }
    }
}
