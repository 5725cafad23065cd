package guru.core.analytics.handler

/**
 * What the SDK reports to the event handlers, each with its own JSON payload or none.
 */
enum class AnalyticsCode {
    STATE_INITIALIZED,
    STATE_START_WORK,
    INIT_DEVICE_INFO,
    PERIODIC_WORK_ENQUEUE,
    DELETE_EXPIRED,
    ERROR_DELETE_EXPIRED,
    ERROR_LOAD_MARK,
    UPLOAD_SUCCESS,
    UPLOAD_FAIL,
    ERROR_API,
    ERROR_RESPONSE,
    ERROR_CACHE_CONTROL,
    NETWORK_AVAILABLE,
    NETWORK_LOST,
    LIFECYCLE_START,
    LIFECYCLE_PAUSE,
    EVENT_FG,
    EVENT_FIRST_OPEN
}
