/*
 * Gson shape of one analytics event, each property mapped to the JSON key of the same name; info,
 * param and properties may be null.
 */
package guru.core.analytics.data.db.model

import com.google.gson.annotations.SerializedName

data class Event(
    @SerializedName("timestamp") val timestamp: Long,
    @SerializedName("event") val event: String,
    @SerializedName("info") val info: Map<String, String>?,
    @SerializedName("param") val param: Map<String, Any>?,
    @SerializedName("properties") val properties: Map<String, String>?,
    @SerializedName("eventId") val eventId: String
)
