/*
 * Abstracts event upload as a Single, with a mutable AnalyticsApi that callers can replace.
 */
package guru.core.analytics.data.api

import io.reactivex.Single

interface GuruRepository {

    var analyticsApi: AnalyticsApi

    fun uploadEvents(json: String): Single<Unit>
}
