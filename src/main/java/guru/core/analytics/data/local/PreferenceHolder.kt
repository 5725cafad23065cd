/*
 * Base for classes that keep settings in one private SharedPreferences file, either through
 * properties made by bind or through get, set and removeValue. All of these paths share one LRU
 * cache keyed by preference key and one single-thread scheduler. A write updates the cache at once
 * and queues the disk write, and a read checks the cache before the file.
 */
package guru.core.analytics.data.local

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.util.LruCache
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KClass
import timber.log.Timber

abstract class PreferenceHolder(
    val context: Context,
    val name: String
) {

    val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Builds a new Single over the same preferences on each access; the writers here add
     * observeOn(SCHEDULER) so the edit runs on the executor thread.
     */
    val sharedPreferences: Single<SharedPreferences>
        get() = Single.just(preferences)

    val sharedPreferencesDirectly: SharedPreferences
        get() = preferences

    /**
     * defaultValue is fixed when the property is bound; the lambda overload below can compute the
     * default on each read.
     */
    protected inline fun <reified T : Any> bind(key: String, defaultValue: T?): ReadWriteProperty<PreferenceHolder, T?> =
        bind(T::class, key) { defaultValue }

    protected inline fun <reified T : Any> bind(key: String, noinline function: () -> T?): ReadWriteProperty<PreferenceHolder, T?> =
        bind(T::class, key, function)

    protected fun <T : Any> bind(
        clazz: KClass<T>,
        key: String,
        function: () -> T?
    ): ReadWriteProperty<PreferenceHolder, T?> =
        PreferenceFieldDelegate(clazz, key, function)

    /**
     * Null removes the key with a commit on the scheduler thread; any other value is written with
     * apply.
     */
    @SuppressLint("CommitPrefEdits")
    inline fun <reified T : Any> set(key: String, value: T?) {
        // cache
        CACHE.put(key, value ?: REMOVED)
        sharedPreferences
                .observeOn(SCHEDULER)
                .subscribe({
                    if (value == null) {
                        it.edit().remove(key).commit()
                    } else {
                        it.edit()
                                .also { it.putValue(T::class, value, key) }
                                .apply()
                    }
                }, {
                    it.printStackTrace()
                    Log.d("Preference", "====> mna saveNewValue error!", it)
                })
    }

    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> get(key: String, value: T? = null): T? {
        // get leaves the cache unchanged on a miss. A cleared key, a read failure or a wrong stored
        // type returns the value argument.
        return CACHE.get(key).let {
            try {
                if (it === REMOVED) {
                    value
                } else if (T::class.isInstance(it)) {
                    it as T
                } else {
                    // Reads the file on the caller's thread.
                    preferences.getFromPreference(T::class, value, key)
                }
            } catch (th: Throwable) { value
            }
        }
    }

    /**
     * The cache marks the key cleared at once, but the commit only happens when SCHEDULER reaches
     * it.
     */
    fun removeValue(key: String) {
        CACHE.put(key, REMOVED)
        sharedPreferences.observeOn(SCHEDULER).subscribe({
            // The commit blocks only the executor thread, and later queued writes wait for it.
            it.edit().remove(key).commit()
        }, {
            Timber.d(it, "removeValue error!")
        })
    }

    companion object {
        /**
         * Runs at most one thread, created on demand and stopped after 60 idle seconds, with an
         * unbounded FIFO queue, so queued preference writes run one at a time in submission order.
         */
        @JvmStatic
        val EXECUTOR: ThreadPoolExecutor = ThreadPoolExecutor(
            /* corePoolSize = */ 0,
            /* maximumPoolSize = */ 1,
            /* keepAliveTime = */ 60L,
            /* unit = */ TimeUnit.SECONDS,
            /* workQueue = */ LinkedBlockingQueue<Runnable>()
        )
        @JvmStatic
        val SCHEDULER: Scheduler = Schedulers.from(EXECUTOR)
        /**
         * One instance serves every holder, so entries are keyed by the preference key alone,
         * whatever the file name.
         */
        @JvmStatic
        val CACHE: LruCache<String, Any> = PreferenceCache
        /**
         * Cached for a cleared key, so reads give the default before the removal is committed.
         */
        @JvmStatic
        val REMOVED = Any()
    }

}
