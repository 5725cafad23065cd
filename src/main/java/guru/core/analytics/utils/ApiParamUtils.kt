package guru.core.analytics.utils

import guru.core.analytics.Constants
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.DeviceInfoStore

internal object ApiParamUtils {
    /**
     * Generate api param
     *
     * @param events List<EventEntity>
     * @return String value
     */
    fun generateApiParam(events: List<EventEntity>): String {
        // Generate list event json for api
        val strEvents = events.joinToString(separator = ",") { it.json }

        // Generate device info json for api
        val strDeviceInfo = GsonUtil.gson.toJson(DeviceInfoStore.deviceInfo)

        // Each event json is inserted as is, so it must already be a JSON object; an empty list
        // gives "events":[].
        return "{\"version\":${Constants.VERSION},\"events\":[$strEvents],\"deviceInfo\":$strDeviceInfo}"
    }
}
