/*
 * Counters for all, deleted and uploaded events, each defaulting to zero.
 */
package guru.core.analytics.data.db.model

data class EventStatistic(
    val eventCountAll: Int = 0,
    val eventCountDeleted: Int = 0,
    val eventCountUploaded: Int = 0
)
