/*
 * Describes one analytics event for Gson, which writes each private field under its snake_case
 * JSON key, such as eventName as event_name.
 */
package guru.core.analytics.data.model

import com.google.gson.annotations.SerializedName

data class EventItem(
    @SerializedName("event_name")
    private val eventName: String,

    @SerializedName("item_category")
    private val itemCategory: String? = null,

    @SerializedName("item_name")
    private val itemName: String? = null,

    @SerializedName("value")
    private val value: Number? = null,

    @SerializedName("params")
    private val params: Map<String, Any>? = null,
) {

    /**
     * The constructor properties are private, so these getters give Kotlin callers read-only
     * access to them.
     */
    fun getEventName(): String = eventName
    fun getItemCategory(): String? = itemCategory
    fun getItemName(): String? = itemName
    fun getValue(): Number? = value
    fun getParams(): Map<String, Any>? = params
}
