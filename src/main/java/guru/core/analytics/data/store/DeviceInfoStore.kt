/*
 * Collects app, locale, screen, brand and OS attributes into one map and publishes it through a
 * BehaviorSubject, so `deviceInfo` readers get the latest snapshot, or an empty map before
 * `setDeviceInfo` has run. After publishing, the same map goes to `EventHandler` under
 * `INIT_DEVICE_INFO`, but only when that handler reports `canCallback`.
 */
package guru.core.analytics.data.store

import android.content.Context
import android.os.Build

import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils

import io.reactivex.subjects.BehaviorSubject

import java.util.HashMap
import java.util.Locale

internal object DeviceInfoStore {

    private val deviceInfoSubject = BehaviorSubject.createDefault<Map<String, Any>>(HashMap())
    /**
     * Setting replaces the whole map through `onNext` rather than merging into it.
     */
    var deviceInfo: Map<String, Any>
        get() = deviceInfoSubject.value ?: HashMap()
        set(value) = deviceInfoSubject.onNext(value)

    fun setDeviceInfo(context: Context) {
        val map: MutableMap<String, Any> = HashMap()
        map["appId"] = context.packageName
        map["platform"] = "ANDROID"
        map["country"] = Locale.getDefault().country.uppercase(Locale.ROOT)
        map["version"] = AndroidUtils.getAppVersion(context)
        map["tzOffset"] = AndroidUtils.getZoneOffset()
        map["deviceType"] = AndroidUtils.getDeviceType(context)
        map["brand"] = Build.BRAND
        map["model"] = Build.MODEL
        // A null window size is stored as 0, so every key holds a non-null value, as the map's
        // `Any` type requires.
        map["screenH"] = AndroidUtils.getWindowHeight(context) ?: 0
        map["screenW"] = AndroidUtils.getWindowWidth(context) ?: 0
        map["osVersion"] = Build.VERSION.RELEASE
        map["language"] = Locale.getDefault().language
        deviceInfo = map
        if (EventHandler.INSTANCE.canCallback) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.INIT_DEVICE_INFO, map)
        }
    }
}
