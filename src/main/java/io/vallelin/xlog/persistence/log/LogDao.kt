/*
 * Stores log rows, reads them oldest first and deletes them. Ids come from autoGenerate, so ORDER
 * BY id follows insertion order.
 */
package io.vallelin.xlog.persistence.log

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query

/**
 * [LogDao] interface, the stored logs.
 */
@Dao
interface LogDao {

    /**
     * Returns the new row's generated id.
     */
    @Insert
    fun insert(log: LogEntity): Long

    /**
     * The oldest stored logs, at most limit of them.
     */
    @Query("SELECT * FROM log ORDER BY id LIMIT :limit")
    fun getLogs(limit: Int): List<LogEntity>

    @Delete
    fun delete(logs: List<LogEntity>)
}
