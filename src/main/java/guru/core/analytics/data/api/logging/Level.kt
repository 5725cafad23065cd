package guru.core.analytics.data.api.logging

/**
 * How much of each exchange LoggingInterceptor logs. BASIC: the request line, then the response
 * code, message, URL and time taken.
 */
enum class Level {
    BASIC
}
