package io.vallelin.locs.xdk.work.workers.tech.db

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import io.vallelin.locs.xdk.work.workers.tech.SignalEntity

/**
 * [SignalDao] interface, the stored signals.
 */
@Dao
interface SignalDao {

    @Insert
    fun insertAll(signalEntities: List<SignalEntity>)

    /**
     * The oldest stored signals, at most limit of them.
     */
    @Query("SELECT * FROM signal ORDER BY id LIMIT :limit")
    fun getSignals(limit: Int): List<SignalEntity>

    @Delete
    fun deleteAll(signalEntities: List<SignalEntity>)
}
