package io.vallelin.locs.xdk.work.workers.tech

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * [SignalEntity] class, a stored signal waiting to be sent: its type, its value and when it was
 * taken.
 */
@Entity(tableName = "signal")
data class SignalEntity(@PrimaryKey(autoGenerate = true) val id: Long = 0,
                        val type: String,
                        val value: String,
                        val time: Long)
