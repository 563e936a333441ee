/*
 * Room generates the implementation, with SignalEntity's table as its only table;
 * TechSignalWorkerHelper opens it by name and closes it after each run.
 */
package io.vallelin.locs.xdk.work.workers.tech.db

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import io.vallelin.locs.xdk.work.workers.tech.SignalEntity

/**
 * [SignalDb] class, the location SDK's database of signals waiting to be sent.
 */
@Database(entities = [SignalEntity::class], version = 1, exportSchema = false)
abstract class SignalDb : RoomDatabase() {

    abstract fun signalDao(): SignalDao
}
