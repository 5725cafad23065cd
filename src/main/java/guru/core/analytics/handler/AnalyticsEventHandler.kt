package guru.core.analytics.handler

/**
 * Gets each code with its payload as JSON, or null when it has none.
 */
typealias AnalyticsEventHandler = (code: AnalyticsCode, log: String?) -> Unit
