/*
 * Holds events in a queue until start is called. After that, each event is turned into a stored
 * entity through EventInfoStore and added to the event database, and anything queued is drained
 * first so earlier events are written before later ones. User property calls go straight to
 * EventInfoStore.
 */
package guru.core.analytics.impl

import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

object EventDispatcher : EventDeliver {

    private val pendingEvents: ConcurrentLinkedQueue<Pair<EventItem, AnalyticsOptions>> = ConcurrentLinkedQueue()
    private val started = AtomicBoolean(false)

    private fun dispatchPendingEvent() {
        Timber.d("EventDispatcher dispatchPendingEvent ${pendingEvents.size}!")
        if (pendingEvents.isNotEmpty()) {
            while (true) {
                // Polling until null, rather than relying on the size check, also drains events
                // offered while the loop runs.
                val pendingEvent = pendingEvents.poll() ?: break
                val eventEntity = EventInfoStore.deriveEvent(pendingEvent.first, pendingEvent.second.priority)
                GuruAnalyticsDatabase.getInstance().eventDao().addEvent(eventEntity)
            }
        }
    }

    fun start() {
        // compareAndSet lets only the first call drain the queue; later calls do nothing.
        if (started.compareAndSet(false, true)) {
            Timber.d("EventDispatcher started!")
            dispatchPendingEvent()
        }
    }

    override fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        if (started.get()) {
            Timber.d("EventDispatcher deliverEvent!")
            // Draining first keeps queued events ahead of this one in the database.
            dispatchPendingEvent()
            val eventEntity = EventInfoStore.deriveEvent(item, options.priority)
            GuruAnalyticsDatabase.getInstance().eventDao().addEvent(eventEntity)
        } else {
            Timber.d("EventDispatcher deliverEvent pending!")
            pendingEvents.offer(item to options)
        }
    }

    override fun deliverProperty(name: String, value: String) {
        EventInfoStore.setUserProperty(name, value)
    }

    override fun removeProperties(keys: Set<String>) {
        EventInfoStore.removeUserProperties(keys)
    }


}
