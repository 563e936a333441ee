package io.vallelin.common.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * [SharedPrefsHelper] object, the preference files of the location SDK.
 */
object SharedPrefsHelper {

    /**
     * The SDK's own settings and flags.
     */
    @JvmStatic
    fun provideCustomSharedPrefs(context: Context): SharedPreferences =
            context.getSharedPreferences("xm_custom_prefs", Context.MODE_PRIVATE)

    /**
     * When each kind of work last ran, as WorkFrequencyEnforcer keeps it.
     */
    @JvmStatic
    fun provideWorkSchedulingSharedPrefs(context: Context): SharedPreferences =
            context.getSharedPreferences("xm_work_scheduling_prefs", Context.MODE_PRIVATE)
}
