/*
 * Defines the Room database of the exception_log and log tables and hands out one DAO per table.
 * Changing either entity's columns needs the version raised together with a migration.
 */
package io.vallelin.xlog.persistence

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

import io.vallelin.xlog.persistence.exceptionlog.ExceptionLogDao
import io.vallelin.xlog.persistence.exceptionlog.ExceptionLogEntity
import io.vallelin.xlog.persistence.log.LogDao
import io.vallelin.xlog.persistence.log.LogEntity

/**
 * [XLogDb] class, xlog's database: the logs and exceptions waiting to be sent.
 */
@Database(entities = [ExceptionLogEntity::class, LogEntity::class], version = 1, exportSchema = false)
abstract class XLogDb : RoomDatabase() {

    abstract fun exceptionLogDao(): ExceptionLogDao

    abstract fun logDao(): LogDao
}
