/*
 * Backs a PreferenceHolder property with one SharedPreferences key, and checks the shared cache
 * first. A write puts the value, or REMOVED for null, into the cache at once and then queues the
 * disk write on the holder's single-thread scheduler. clear is a null write, so the key reads as
 * cleared before its removal is committed.
 */
package guru.core.analytics.data.local

import android.content.SharedPreferences
import android.util.Log
import guru.core.analytics.data.local.PreferenceHolder.Companion.REMOVED
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

internal class PreferenceFieldDelegate<T : Any>(
    private val clazz: KClass<T>,
    private val key: String,
    private val default: () -> T?
) : ReadWriteProperty<PreferenceHolder, T?>, Clearable {

    /**
     * Holds the last value returned by getValue or passed to setValue; clearCache resets it to
     * null.
     */
    var field: T? = null

    override fun getValue(thisRef: PreferenceHolder, property: KProperty<*>): T? {
        return readValue(thisRef, property).also { field = it }
    }

    override fun setValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
        field = value
        saveNewValue(thisRef, property, value)
    }

    override fun clear(thisRef: PreferenceHolder, property: KProperty<*>) {
        setValue(thisRef, property, null)
    }

    override fun clearCache() {
        field = null
    }

    private fun saveNewValue(thisRef: PreferenceHolder, property: KProperty<*>, value: T?) {
        // cache
        PreferenceHolder.CACHE.put(key, value ?: REMOVED)
        // Single.just emits on subscribe, and observeOn hands the edit to SCHEDULER's one thread,
        // so writes run in call order.
        thisRef.sharedPreferences
            .observeOn(PreferenceHolder.SCHEDULER)
            .subscribe({
                if (value == null) {
                    // Null means delete, committed here in the order of the writes.
                    removeValue(thisRef)
                } else {
                    it.edit()
                        .also { it.putValue(clazz, value, key) }
                        .apply()
                }
            }, {
                it.printStackTrace()
                Log.d("Preference", "====> mna saveNewValue error!", it)
            })
    }

    @Suppress("UNCHECKED_CAST")
    private fun readValue(thisRef: PreferenceHolder, property: KProperty<*>): T? {
        // A cached value of the right class wins, and a cleared one gives the default. On a miss
        // the preferences are read on the caller's thread, and nothing is put back into the cache.
        return PreferenceHolder.CACHE.get(key).let {
            try {
                // For example, right after clear this gives the default even if the removal is
                // still queued.
                if (it === REMOVED) {
                    default()
                } else if (clazz.isInstance(it)) {
                    it as T
                } else {
                    // Reached on a miss or when the cached object has another class, such as a
                    // String under an Int delegate's key.
                    getValue(thisRef.sharedPreferencesDirectly, property).value
                }
            } catch (th: Throwable) {
                default()
            }
        }
    }

    private fun getValue(sharedPreferences: SharedPreferences, property: KProperty<*>): Result<T?> {
        // An absent key gives default() without calling getFromPreference; a present key still
        // passes default() as the fallback.
        val value = if (sharedPreferences.contains(key).not()) {
            default.invoke()
        } else {
            sharedPreferences.getFromPreference(clazz, default(), key)
        }
        return Result(value)
    }

    private fun removeValue(thisRef: PreferenceHolder) {
        // commit is synchronous, but here it runs on the SCHEDULER thread.
        thisRef.sharedPreferencesDirectly.edit().remove(key).commit()
    }

    /**
     * Plain wrapper for the read value; inside this class it hides kotlin.Result.
     */
    private inner class Result<T>(val value: T)

}
