/*
 * Defines the stored log row and turns it into the LogBody that is sent.
 */
package io.vallelin.xlog.persistence.log

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import io.vallelin.xlog.data.LogBody

/**
 * [LogEntity] class, a stored log.
 */
@Entity(tableName = "log")
data class LogEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0,
                     val level: String,
                     val message: String,
                     val time: Long) {

    /**
     * Leaves out the row id; level, message and time carry over unchanged.
     */
    fun toLogBody() = LogBody(level, message, time)
}
