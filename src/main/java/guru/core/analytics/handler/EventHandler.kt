/*
 * Keeps one process-wide set of analytics callbacks and passes each notification to every
 * registered callback, with its extra map turned into JSON. Nothing is delivered while canCallback
 * is false.
 */
package guru.core.analytics.handler

import guru.core.analytics.utils.GsonUtil
import java.util.concurrent.CopyOnWriteArraySet

class EventHandler private constructor() {

    private val listeners = CopyOnWriteArraySet<AnalyticsEventHandler>()
    var canCallback = false

    fun hasListener(): Boolean = listeners.isNotEmpty()

    fun addEventHandler(callback: AnalyticsEventHandler) {
        listeners.add(callback)
    }

    fun removeEventHandler(callback: AnalyticsEventHandler) {
        listeners.remove(callback)
    }

    fun clearEventHandler() {
        listeners.clear()
    }

    fun notifyEventHandler(code: AnalyticsCode, extMap: Map<String, Any?>? = null) {
        if (!canCallback) return
        for (handler in listeners) {
            // A null or empty map reaches handlers as null rather than as an empty JSON object.
            handler(code, if (extMap.isNullOrEmpty()) null else GsonUtil.gson.toJson(extMap))
        }
    }

    companion object {
        val INSTANCE: EventHandler by lazy {
            EventHandler()
        }
    }
}
