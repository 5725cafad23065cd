/*
 * Holds the default collection base address, ending in the slash Retrofit base URLs require.
 */
package guru.core.analytics.data.api

object AnalyticsApiHost {
    const val BASE_URL = "https://collect.saas.example/"
}
