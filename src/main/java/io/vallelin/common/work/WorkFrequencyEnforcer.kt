/*
 * Stores in SharedPreferences, under one key per work tag, the time a piece of work last ran, and
 * decides from that timestamp whether it may run again. shouldRun passes the stored time,
 * maxFrequency and timeUnitType to isOverMaxTime.
 */
package io.vallelin.common.work

import android.annotation.SuppressLint
import android.content.SharedPreferences
import io.vallelin.common.utils.isOverMaxTime
import java.util.concurrent.TimeUnit

class WorkFrequencyEnforcer(
        val workTag: String,
        val sharedPreferences: SharedPreferences,
        val maxFrequency: Long,
        val timeUnitType: TimeUnit) {

    val sharedPrefsWorkKey = "init_$workTag"

    @SuppressLint("ApplySharedPref")
    fun saveTimeOfRun(commit: Boolean = false, timeOfRun: Long = System.currentTimeMillis()) {
        // commit writes synchronously and returns once stored; apply queues the write in the
        // background.
        if (commit)
            sharedPreferences.edit()
                    .putLong(sharedPrefsWorkKey, timeOfRun)
                    .commit()
        else
            sharedPreferences.edit()
                    .putLong(sharedPrefsWorkKey, timeOfRun)
                    .apply()
    }

    fun shouldRun(): Boolean = isOverMaxTime(lastRun(), maxFrequency, timeUnitType)

    /**
     * Returns 0 when no run has been saved for this tag.
     */
    fun lastRun() = sharedPreferences.getLong(sharedPrefsWorkKey, 0)

}
