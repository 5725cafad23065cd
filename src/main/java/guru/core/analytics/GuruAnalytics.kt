/*
 * Defines the public analytics facade as one process-wide instance, created by GuruAnalyticsImpl
 * on first access to INSTANCE. The facade offers identifier and user-property setters, event
 * logging, log zipping and event-handler registration. Builder collects settings into an
 * AnalyticsInfo, and build() passes them to the protected initialize before returning that same
 * instance. Every Builder configures the shared object, so calling build() again runs initialize
 * on it again rather than making a second tracker.
 */
package guru.core.analytics

import android.content.Context

import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.model.AnalyticsInfo
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.impl.GuruAnalyticsImpl

import java.io.File

abstract class GuruAnalytics {

    companion object {
        /**
         * Kotlin's lazy defaults to synchronized mode, so racing first accesses still construct
         * only one GuruAnalyticsImpl.
         */
        val INSTANCE: GuruAnalytics by lazy {
            GuruAnalyticsImpl()
        }
    }

    abstract val eventsStatics:EventStatistic

    abstract fun setUid(uid: String)

    abstract fun setDeviceId(deviceId: String)

    abstract fun setFirebaseId(firebaseId: String)

    abstract fun setAdId(adId: String)

    abstract fun setAdjustId(adjustId: String)

    abstract fun removeUserProperty(key: String)

    abstract fun removeUserProperties(keys: Set<String>)

    abstract fun setUserProperty(key: String, value: String)

    abstract fun setScreen(screenName: String)

    /**
     * 生成日志zip文件。
     * @return zip File
     */
    abstract fun zipLogs(context: Context): File?


    /**
     * 设置debug模式。
     * 是否是Debug模式
     * @return Boolean
     */
    abstract var isDebug: Boolean

    abstract fun addEventHandler(listener: ((code: AnalyticsCode, log: String?) -> Unit))
    abstract fun removeEventHandler(listener: ((code: AnalyticsCode, log: String?) -> Unit))

    class Builder(val context: Context) {
        // Every setter writes into this single AnalyticsInfo and returns the Builder through
        // apply, so calls chain and a later call for the same setting replaces an earlier one.
        private val analyticsInfo = AnalyticsInfo()

        // A null argument is stored as is and reaches initialize unchanged, because build passes
        // every field explicitly.
        fun setBatchLimit(batchLimit: Int?) = apply {
            analyticsInfo.batchLimit = batchLimit
        }

        fun setUploadPeriodInSeconds(uploadPeriodInSeconds: Long?) = apply {
            analyticsInfo.uploadPeriodInSeconds = uploadPeriodInSeconds
        }

        fun setStartUploadDelayInSecond(startUploadDelayInSecond: Long?) = apply {
            analyticsInfo.startUploadDelayInSecond = startUploadDelayInSecond
        }




        fun setEventExpiredInDays(eventExpiredInDays: Int?) = apply {
            analyticsInfo.eventExpiredInDays = eventExpiredInDays
        }

        fun isPersistableLog(persistableLog: Boolean) = apply {
            analyticsInfo.persistableLog = persistableLog
        }

        fun isCallbackEventHandler(callbackEventHandler: Boolean) = apply {
            analyticsInfo.callbackEventHandler = callbackEventHandler
        }

        fun isDebug(debug: Boolean) = apply {
            analyticsInfo.debug = debug
        }

        fun isInitPeriodicWork(isInit: Boolean) = apply {
            analyticsInfo.isInitPeriodicWork = isInit
        }

        fun setUploadEventBaseUrl(uploadEventBaseUrl: String?) = apply {
            analyticsInfo.uploadEventBaseUrl = uploadEventBaseUrl
        }

        fun setFgEventPeriodInSeconds(fgEventPeriodInSeconds: Long?) = apply {
            analyticsInfo.fgEventPeriodInSeconds = fgEventPeriodInSeconds
        }

        // These two setters take non-null strings, while initialize accepts null for both, which
        // is what arrives when they are never called, if AnalyticsInfo starts them as null.
        fun setXAppId(xAppId: String) = apply {
            analyticsInfo.xAppId = xAppId
        }
        fun setXDeviceInfo(xDeviceInfo: String) = apply {
            analyticsInfo.xDeviceInfo = xDeviceInfo
        }

        // The returned value is always the shared INSTANCE, not an object owned by this Builder.
        fun build(): GuruAnalytics {
            with(analyticsInfo) {
                INSTANCE.initialize(
                    context,
                    batchLimit,
                    uploadPeriodInSeconds,
                    startUploadDelayInSecond,
                    eventExpiredInDays,
                    debug,
                    persistableLog,
                    callbackEventHandler,
                    isInitPeriodicWork,
                    uploadEventBaseUrl,
                    fgEventPeriodInSeconds,
                    xAppId,
                    xDeviceInfo
                )
            }
            return INSTANCE
        }
    }

    /**
     * Builder.build supplies all thirteen arguments explicitly, so these defaults, such as seven
     * expiry days or a zero start delay, apply only to calls that omit arguments; settings left
     * unset on a Builder arrive with whatever AnalyticsInfo holds instead.
     */
    protected abstract fun initialize(
        context: Context,
        batchLimit: Int? = null,
        uploadPeriodInSeconds: Long? = null,
        startUploadDelayInSecond: Long? = 0L,
        eventExpiredInDays: Int? = 7,
        debug: Boolean = false,
        persistableLog: Boolean = true,
        callbackEventHandler: Boolean = false,
        isInitPeriodicWork: Boolean = false,
        uploadEventBaseUrl: String? = null,
        fgEventPeriodInSeconds: Long? = null,
        xAppId: String? = null,
        xDeviceInfo: String? = null
    )

    /**
     *
     * @param eventName Analytics Event Name.
     * @param parameters Event's extra parameters.
     * @param value The event's numerical value of importance.
     * @param itemCategory <Optional>The event category.
     * @param itemName <Optional>The event's item name.
     * @param options The analytics options.
     */
    abstract fun logEvent(
        eventName: String,
        itemCategory: String? = null,
        itemName: String? = null,
        value: Number? = null,
        parameters: Map<String, Any>? = null,
        options: AnalyticsOptions = AnalyticsOptions()
    )

    /**
     *
     * @param updateEventBaseUrl Analytics upload base url
     */
    abstract fun setUploadEventBaseUrl(context: Context,updateEventBaseUrl: String)
}
