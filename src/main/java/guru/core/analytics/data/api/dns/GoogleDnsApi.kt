package guru.core.analytics.data.api.dns

import com.google.gson.annotations.SerializedName
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * DNS over HTTPS with JSON answers, relative to the Retrofit base URL.
 */
interface GoogleDnsApi {

    @GET("resolve")
    fun resolve(@Query("name") name: String, @Query("type") type: String = "A"): Call<DnsResponse>

    data class DnsResponse(
        @SerializedName("Status") val status: Int,
        @SerializedName("Answer") val answer: List<DnsAnswer>?
    )

    /**
     * type 1 is an A record, whose data is an IPv4 address.
     */
    data class DnsAnswer(
        @SerializedName("type") val type: Int,
        @SerializedName("data") val data: String
    )

    object Creator {

        fun newInstance(retrofit: Retrofit): GoogleDnsApi = retrofit.create(GoogleDnsApi::class.java)
    }
}
