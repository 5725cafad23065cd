/*
 * Builds upload-ready `EventEntity` records by merging each event's own fields with state kept
 * here: user properties, ids and supplement params such as the screen name. Each piece of state
 * sits in a BehaviorSubject. `deriveEvent` reads their current values, turns params into typed
 * `ParamValue`s and serialises the event with Gson. The ids and screen setters swap in a new map,
 * while user properties are edited in place.
 */
package guru.core.analytics.data.store

import guru.core.analytics.Constants
import guru.core.analytics.data.db.model.Event
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.ParamValue
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil

import io.reactivex.subjects.BehaviorSubject

import java.util.LinkedHashMap
import java.util.UUID

internal object EventInfoStore {

    @JvmStatic
    val SESSION by lazy { UUID.randomUUID().toString() }

    private val propertiesSubject = BehaviorSubject.createDefault(LinkedHashMap<String, String>())
    private var properties: LinkedHashMap<String, String>
        get() = propertiesSubject.value ?: LinkedHashMap()
        set(value) = propertiesSubject.onNext(value)

    private val supplementEventParamsSubject = BehaviorSubject.createDefault<Map<String, Any>>(
        hashMapOf("screen_name" to "main")
    )
    private var supplementEventParams: Map<String, Any>
        get() = supplementEventParamsSubject.value ?: hashMapOf("screen_name" to "main")
        set(value) = supplementEventParamsSubject.onNext(value)

    fun setScreen(screen: String) {
        supplementEventParams = supplementEventParams + ("screen_name" to screen)
    }

    private val idsSubject = BehaviorSubject.createDefault<Map<String, String>>(HashMap())
    private var ids: Map<String, String>
        get() = idsSubject.value ?: HashMap()
        set(value) = idsSubject.onNext(value)

    // ------ User Properties ------

    fun setUserProperty(name: String, value: String?) {
        // A null value is stored as an empty string, so the key stays present.
        properties[name] = value ?: ""
    }

    fun removeUserProperties(keys: Set<String>) {
        if (keys.isEmpty()) {
            return
        }
        keys.forEach {
            properties.remove(it)
        }
    }

    private fun setIds(idName: String, id: String) {
        // `ids + pair` builds a new map, so an existing key such as `uid` is overwritten before
        // the copy is pushed to the subject.
        ids = ids + (idName to id)
    }

    fun setDeviceId(deviceId: String) {
        setIds("deviceId", deviceId)
    }

    fun setUid(uid: String) {
        setIds("uid", uid)
    }

    fun setAdjustId(adjustId: String) {
        setIds("adjustId", adjustId)
    }

    fun setAdId(adId: String) {
        setIds("adId", adId)
    }

    fun setFirebaseId(firebaseId: String) {
        setIds("firebaseId", firebaseId)
    }

    // ------ Event ID & Event ------

    private fun createParamValue(value: Any): ParamValue {
        // `Int`/`Long` fill `i` and `Float`/`Double` fill `d`; anything else is stored as text,
        // e.g. Boolean true becomes "true".
        return when (value) {
            is Int -> ParamValue(i = value.toLong())
            is Long -> ParamValue(i = value)
            is Double -> ParamValue(d = value)
            is Float -> ParamValue(d = value.toDouble())
            else -> ParamValue(s = value.toString())
        }
    }

    fun deriveEvent(event: EventItem, priority: Int = 10, uploading: Boolean = false): EventEntity {
        val props: MutableMap<String, ParamValue> = event.run {
            LinkedHashMap<String, ParamValue>().apply {
                if (!getItemCategory().isNullOrBlank()) put("item_category", ParamValue(s = getItemCategory()))
                if (!getItemName().isNullOrBlank()) put("item_name", ParamValue(s = getItemName()))
                getValue()?.let { put("value", createParamValue(it)) }
                getParams()?.forEach { p -> put(p.key, createParamValue(p.value)) }
            }
        }
        // Supplement params go in last and win on clashes, e.g. an event param `screen_name`=shop
        // is replaced by the `setScreen` value.
        supplementEventParams.forEach { p -> props[p.key] = createParamValue(p.value) }
        // One random id is shared by the JSON event and its entity.
        val id = UUID.randomUUID().toString()
        val eventApi = Event(DateTimeUtils.eventAt(), event.getEventName(), ids, props, properties, id)
        val api = GsonUtil.gson.toJson(eventApi)
        return EventEntity(
            id = id,
            session = SESSION,
            json = api,
            ext = "",
            priority = priority,
            status = if (uploading) 1 else 0,
            at = DateTimeUtils.eventAt(),
            event = event.getEventName(),
            version = Constants.VERSION
        )
    }
}
