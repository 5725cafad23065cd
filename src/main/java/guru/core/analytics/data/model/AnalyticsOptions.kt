/*
 * Carries a priority value that defaults to 10 when omitted.
 */
package guru.core.analytics.data.model

data class AnalyticsOptions(
    val priority: Int = 10
)
