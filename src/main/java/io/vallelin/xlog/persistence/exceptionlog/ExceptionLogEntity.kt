package io.vallelin.xlog.persistence.exceptionlog

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * [ExceptionLogEntity] class, a stored exception: its level, its stack trace and when it was
 * reported.
 */
@Entity(tableName = "exception_log")
data class ExceptionLogEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0,
                              val level: String,
                              val info: String,
                              val time: Long)
