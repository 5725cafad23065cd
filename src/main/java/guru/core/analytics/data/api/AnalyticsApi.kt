/*
 * Declares the Retrofit endpoint that POSTs a prepared body to the relative path event; Creator
 * builds it from a supplied Retrofit.
 */
package guru.core.analytics.data.api

import io.reactivex.Single

import okhttp3.RequestBody

import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

interface AnalyticsApi {

    @POST("event")
    fun uploadEvent(@Body body: RequestBody): Single<Unit>


    object Creator {

        fun newInstance(retrofit: Retrofit): AnalyticsApi = retrofit.create(AnalyticsApi::class.java)
    }
}
