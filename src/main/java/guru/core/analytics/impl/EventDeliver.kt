/*
 * Declares how events are delivered and how user properties are set and removed by key.
 */
package guru.core.analytics.impl

import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem

interface EventDeliver {

    fun deliverEvent(item: EventItem, options: AnalyticsOptions)

    fun deliverProperty(name: String, value: String)

    fun removeProperties(keys: Set<String>)
}
