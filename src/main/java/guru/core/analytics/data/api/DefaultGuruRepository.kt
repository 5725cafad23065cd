/*
 * Gzips the event JSON and sends it through AnalyticsApi, returning the request as a Single.
 */
package guru.core.analytics.data.api

import guru.core.analytics.utils.GZipUtils

import io.reactivex.Single

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class DefaultGuruRepository(override var analyticsApi: AnalyticsApi) : GuruRepository {
    override fun uploadEvents(json: String): Single<Unit> {
        val bytes = GZipUtils.compress(json)
        // A null from compress becomes Single.error, so subscribers get the failure in onError
        // rather than a thrown exception.
        if (bytes == null) {
            return Single.error(IllegalArgumentException("param json is null or gzip fail"))
        }
        val body = bytes.toRequestBody("application/json".toMediaTypeOrNull())
        return analyticsApi.uploadEvent(body)
    }
}
