/*
 * A mutable data class of analytics settings in which every property has a default, so callers can
 * name only the ones they change.
 */
package guru.core.analytics.data.model

data class AnalyticsInfo(
    var debug: Boolean = false,
    var batchLimit: Int? = null,
    var eventExpiredInDays: Int? = 7,
    var persistableLog: Boolean = true,
    var uploadPeriodInSeconds: Long? = null,
    var startUploadDelayInSecond: Long? = 0L,
    var callbackEventHandler: Boolean = true,
    var isInitPeriodicWork: Boolean = true,
    var uploadEventBaseUrl: String? = null,
    var fgEventPeriodInSeconds: Long? = null,
    var xAppId: String? = null,
    var xDeviceInfo: String? = null
) {
}
