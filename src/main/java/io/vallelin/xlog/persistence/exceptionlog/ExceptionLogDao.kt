/*
 * Stores exception rows, reads them oldest first and deletes them, so a sender can take a batch,
 * send it and then delete just those rows.
 */
package io.vallelin.xlog.persistence.exceptionlog

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

/**
 * [ExceptionLogDao] interface, the stored exceptions.
 */
@Dao
interface ExceptionLogDao {

    @Insert
    fun insert(exceptionLog: ExceptionLogEntity): Long

    /**
     * The oldest stored exceptions, at most limit of them.
     */
    @Query("SELECT * FROM exception_log ORDER BY id LIMIT :limit")
    fun getExceptionLogs(limit: Int): List<ExceptionLogEntity>

    /**
     * Rows are matched by primary key, so rows inserted after the read keep their place.
     */
    @Delete
    fun delete(exceptionLogs: List<ExceptionLogEntity>)
}
