/*
 * Watches the app's process-wide lifecycle and passes foreground and background changes to
 * registered callbacks. ON_START calls each callback with true and ON_PAUSE calls each with false,
 * in registration order. After that, EventHandler is notified when its callbacks are enabled.
 * Nothing is observed until startObserver runs, which GuruAnalyticsImpl calls during initialize.
 */
package guru.core.analytics.impl

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler

import java.util.LinkedHashSet

import timber.log.Timber

class ProcessLifecycleMonitor private constructor() {

    companion object {
        private const val TAG = "ProcessLifecycleMonitor"


        @Volatile
        private var instance: ProcessLifecycleMonitor? = null

        /**
         * Double-checked locking on the volatile field creates the instance at most once.
         */
        fun getInstance(): ProcessLifecycleMonitor {
            return instance ?: synchronized(this) {
                instance ?: ProcessLifecycleMonitor().also { instance = it }
            }
        }
    }

    /**
     * Keeps registration order and ignores a repeated add of the same function instance. Removal
     * needs that same instance, not an equal lambda.
     */
    private val lifecycleMonitors = LinkedHashSet<(Boolean) -> Unit>()

    private val eventObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> {
                Timber.d("${TAG}_ON_START ${lifecycleMonitors.size}")

                if (lifecycleMonitors.isNotEmpty()) {
                    lifecycleMonitors.forEach { callback ->
                        callback(true)
                    }
                }

                if (EventHandler.INSTANCE.canCallback) {
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_START)
                }
            }
            Lifecycle.Event.ON_RESUME -> {
                Timber.d("${TAG}_ON_RESUME")
            }
            // Background is signalled on pause rather than on stop, so callbacks receive false as
            // soon as the process leaves the resumed state.
            Lifecycle.Event.ON_PAUSE -> {
                Timber.d("${TAG}_ON_PAUSE ${lifecycleMonitors.size}")
                if (lifecycleMonitors.isNotEmpty()) {
                    lifecycleMonitors.forEach { callback ->
                        callback(false)
                    }
                }

                if (EventHandler.INSTANCE.canCallback) {
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.LIFECYCLE_PAUSE)
                }
            }
            Lifecycle.Event.ON_STOP -> {
                Timber.d("${TAG}_ON_STOP")
            }
            else -> {  }
        }
    }

    fun addLifecycleMonitor(monitor: (Boolean) -> Unit) {
        this.lifecycleMonitors.add(monitor)
    }

    fun removeLifecycleMonitor(monitor: (Boolean) -> Unit) {
        this.lifecycleMonitors.remove(monitor)
    }

    fun startObserver() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(eventObserver)
    }

    /**
     * Stops all callbacks and notifications; the registered monitors stay in the set.
     */
    fun removeObserver() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(eventObserver)
    }
}
