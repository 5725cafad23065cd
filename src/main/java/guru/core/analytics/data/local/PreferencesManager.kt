/*
 * Stores the analytics flags, event counters, upload base URL and foreground duration under fixed
 * keys in the preferences file named by NAME, each declared through bind with a default. The
 * foreground duration is reachable two ways under one key: through its delegate and through the
 * direct getter and setter. One shared instance is created through getInstance.
 */
package guru.core.analytics.data.local

import android.content.Context

class PreferencesManager private constructor(context: Context) : PreferenceHolder(context, NAME) {

    var isFirstOpen by bind<Boolean>("is_first_open") { true }

    var eventCountAll by bind<Int>("event_count_all") { 0 }

    var eventCountDeleted by bind<Int>("event_count_deleted") { 0 }

    var eventCountUploaded by bind<Int>("event_count_uploaded") { 0 }

    var uploadEventBaseUrl by bind<String>("update_event_base_url") { "" }

    var totalDurationFgEvent by bind<Long>(KEY_TOTAL_DURATION_FG_EVENT) { 0L }

    // Reads the stored value straight from the shared preferences, bypassing the delegate
    fun getTotalDurationFgEvent(): Long {
        return getLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, 0L)
    }

    fun setTotalDurationFgEvent(value: Long) {
        setLongDirectly(KEY_TOTAL_DURATION_FG_EVENT, value)
    }

    private fun getLongDirectly(key: String, defValue: Long = 0L): Long {
        return sharedPreferencesDirectly.getLong(key, defValue)
    }

    private fun setLongDirectly(key: String, value: Long) {
        // commit writes synchronously before returning, so a read straight after sees the new
        // value.
        sharedPreferencesDirectly.edit().putLong(key, value).commit()
    }

    companion object {
        private const val NAME = "guru_analytics"
        private const val KEY_TOTAL_DURATION_FG_EVENT = "total_duration_fg_event"

        @Volatile
        private var INSTANCE: PreferencesManager? = null

        fun getInstance(context: Context) =
            INSTANCE ?: synchronized(this) {
                // Double-checked locking stores the application context. Later calls return the
                // first instance and ignore their context argument.
                INSTANCE ?: PreferencesManager(context.applicationContext).also { INSTANCE = it }
            }
    }
}
