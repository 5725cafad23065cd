/*
 * Runs the analytics front end. Initialization happens only once and sets up, in order: logging,
 * the database, the foreground-event helper, the process lifecycle observer, device info, request
 * headers, an EventEngine and, optionally, a periodic WorkManager job. Public logging calls check
 * names on the caller's thread. They then queue one task on a single-thread executor, which hands
 * the event, property or removal to each registered EventDeliver in list order. Identity setters
 * write straight into EventInfoStore. The delivers list is empty until initialize fills it, so any
 * queued task that runs before then reaches no deliver.
 */
package guru.core.analytics.impl

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.EventChecker
import guru.core.analytics.utils.SystemProperties

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

internal class GuruAnalyticsImpl : GuruAnalytics() {

    private var debugMode: Boolean = false
    private var engine: EventEngine? = null

    /**
     * Goes from false to true in the first initialize call. Every later call skips the whole body,
     * and its arguments are ignored.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * One thread runs every delivery task, so deliveries happen in submission order and this class
     * never calls a deliver from two threads at once.
     */
    private val deliverExecutor = Executors.newSingleThreadExecutor()
    /**
     * Copy-on-write, so the executor can iterate it while initialize appends to it. The order is
     * EventDispatcher first, then the engine.
     */
    private val delivers = CopyOnWriteArrayList<EventDeliver>()

    override var isDebug: Boolean
        get() = debugMode
        set(value) {
            debugMode = value
        }

    override fun setUploadEventBaseUrl(context: Context, updateEventBaseUrl: String) {
        // An empty URL is rejected before anything changes. A valid URL is applied to
        // ServiceLocator and also stored in PreferencesManager.
        if (updateEventBaseUrl.isEmpty()) {
            throw IllegalArgumentException("updateEventBaseUrl:$updateEventBaseUrl is empty")
        }
        ServiceLocator.updateAnalyticsBaseUrl(context.applicationContext, updateEventBaseUrl)
        PreferencesManager.getInstance(context).uploadEventBaseUrl = updateEventBaseUrl
        Timber.d("setUploadEventBaseUrl:$updateEventBaseUrl")
    }


    override fun initialize(
        context: Context,
        batchLimit: Int?,
        uploadPeriodInSeconds: Long?,
        startUploadDelayInSecond: Long?,
        eventExpiredInDays: Int?,
        debug: Boolean,
        persistableLog: Boolean,
        callbackEventHandler: Boolean,
        isInitPeriodicWork : Boolean,
        uploadEventBaseUrl: String?,
        fgEventPeriodInSeconds : Long?,
        xAppId: String?,
        xDeviceInfo: String?
    ) {
        // compareAndSet lets exactly one caller, even among concurrent ones, run the setup.
        if (initialized.compareAndSet(false, true)) {

            // delivers 리스트에 EventDispatcher를 맨 앞에 추가해 최우선 로깅
            delivers.add(EventDispatcher)

            // EventHandler 콜백 여부
            EventHandler.INSTANCE.canCallback = callbackEventHandler

            // Persistable timber logging
            if (SystemProperties.read("debug.guru.analytics.app") == context.packageName || persistableLog) {
                // Planted when persistableLog is true, or when the system property read above
                // equals this app's package name.
                Timber.plant(PersistentTree(context, debug))
            }

            debugMode = debug

            Timber.d(
                "[$internalVersion]initialize batchLimit:$batchLimit uploadPeriodInSecond:$uploadPeriodInSeconds " +
                        "startUploadDelayInSecond:$startUploadDelayInSecond eventExpiredInDays:$eventExpiredInDays debug:$debug"
            )

            // Set up before EventEngine is constructed and started below.
            GuruAnalyticsDatabase.initialize(context.applicationContext)


            FgEventHelper.getInstance().start(context, fgEventPeriodInSeconds)

            ProcessLifecycleMonitor.getInstance().startObserver()

            DeviceInfoStore.setDeviceInfo(context)
            ServiceLocator.setDebug(debug)

            ServiceLocator.addHeaderParam("X-APP-ID", xAppId)
            ServiceLocator.addHeaderParam("X-DEVICE-INFO", xDeviceInfo)


            // Null arguments fall back to EventEngine defaults. Expiry is raised to at least 7
            // days: 3 becomes 7, 30 stays 30.
            engine = EventEngine(
                context = context,
                batchLimit = batchLimit ?: EventEngine.DEFAULT_BATCH_LIMIT,
                uploadPeriodInSeconds = uploadPeriodInSeconds ?: EventEngine.DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
                eventExpiredInDays = 7.coerceAtLeast(eventExpiredInDays ?: EventEngine.DEFAULT_EVENT_EXPIRED_IN_DAYS),
                uploadEventBaseUrl = uploadEventBaseUrl
            ).apply {
                // The engine is started first and then appended after EventDispatcher, so it
                // receives each item second.
                start(startUploadDelayInSecond)
                delivers.add(this)
            }

            if (isInitPeriodicWork) {
                initAnalyticsPeriodic(context)
            }

            // The map reports the raw arguments, not the values in effect. For example, a null
            // batchLimit is reported as null even though the engine uses DEFAULT_BATCH_LIMIT.
            if (EventHandler.INSTANCE.canCallback) {
                EventHandler.INSTANCE.notifyEventHandler(
                    AnalyticsCode.STATE_INITIALIZED,
                    mapOf(
                        "version_code" to internalVersion,
                        "batchLimit" to batchLimit,
                        "uploadPeriodInSecond" to uploadPeriodInSeconds,
                        "startUploadDelayInSecond" to startUploadDelayInSecond,
                        "eventExpiredInDays" to eventExpiredInDays,
                        "debug" to debug
                    )
                )
            }

            // Only a non-empty URL is saved here. Unlike setUploadEventBaseUrl, this path does not
            // call ServiceLocator; the URL reaches the engine through its constructor.
            if (!uploadEventBaseUrl.isNullOrEmpty()) {
                PreferencesManager.getInstance(context).uploadEventBaseUrl = uploadEventBaseUrl
            }
        }
    }

    /**
     * Schedules AnalyticsWorker every 6 hours with a 15-minute flex window, and only while the
     * network is connected. Failed runs retry with linear backoff starting at 15 minutes.
     */
    private fun initAnalyticsPeriodic(context: Context, ) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val periodInHours = 6L
        val flexPeriodInMinutes = 15L

        val request = PeriodicWorkRequest
            .Builder(AnalyticsWorker::class.java, periodInHours, TimeUnit.HOURS,
                flexPeriodInMinutes, TimeUnit.MINUTES
                )
            .setBackoffCriteria(
                BackoffPolicy.LINEAR, 15,
                TimeUnit.MINUTES,
            )
            .addTag("Analytics")
            .setConstraints(constraints)
            .build()

        Timber.d("initAnalyticsPeriodic")

        val workManager = WorkManager.getInstance(context)
        // With REPLACE under the fixed name, each call cancels any existing job of that name, so
        // only one such periodic job exists at a time.
        workManager.enqueueUniquePeriodicWork(
            "GuruAnalytics",
            ExistingPeriodicWorkPolicy.REPLACE,
            request
        )


        if (EventHandler.INSTANCE.canCallback) {
            // Reports the interval as text built from the constants above, here "6h" and "15m".
            EventHandler.INSTANCE.notifyEventHandler(
                AnalyticsCode.PERIODIC_WORK_ENQUEUE, mapOf(
                    "repeatInterval" to "${periodInHours}h",
                    "flexTimeInterval" to "${flexPeriodInMinutes}m",
                )
            )
        }
    }

    override fun setDeviceId(deviceId: String) {
        EventInfoStore.setDeviceId(deviceId)
        Timber.d("setDeviceId:$deviceId")
    }

    override fun setUid(uid: String) {
        EventInfoStore.setUid(uid)
        Timber.d("setUid:$uid")
    }

    override fun setAdjustId(adjustId: String) {
        EventInfoStore.setAdjustId(adjustId)
        Timber.d("setAdjustId:$adjustId")
    }

    override fun setAdId(adId: String) {
        EventInfoStore.setAdId(adId)
        Timber.d("setAdId:$adId")
    }


    override fun setFirebaseId(firebaseId: String) {
        EventInfoStore.setFirebaseId(firebaseId)
        Timber.d("setFirebaseId:$firebaseId")
    }

    override fun setScreen(screenName: String) {
        EventInfoStore.setScreen(screenName)
        Timber.d("setScreen:$screenName")
    }


    override fun zipLogs(context: Context): File? {
        // Builds a new PersistentTree just to zip the logs. Any exception is swallowed and turned
        // into null.
        return runCatching { PersistentTree(context).zipLogs() }.getOrNull()
    }


    /**
     * 이벤트 로깅 등록 <br>
     */
    override fun logEvent(
        eventName: String,
        itemCategory: String?,
        itemName: String?,
        value: Number?,
        parameters: Map<String, Any>?,
        options: AnalyticsOptions
    ) {
        // 이벤트명
        if (eventName.isBlank() || eventName.length > 128 || EventChecker.isAlphabet(eventName[0]).not() || EventChecker.containsNonAlphaNumeric(eventName)) {
            // Rejected when blank, longer than 128 characters, not starting with a character
            // EventChecker accepts as alphabetic, or containing characters EventChecker flags. A
            // 129-character name throws. The reserved-name check runs only after the format
            // passes.
            throw IllegalArgumentException("name$eventName must contain 1 to 128 alphanumeric characters.")
        } else if (reservedEventNames.contains(eventName)) {
            throw IllegalArgumentException(("Event name($eventName) is reserved and cannot " + "be used"))
        }

        // Any validation error is thrown on the caller's thread, while delivery runs later on the
        // executor.
        deliverEvent(EventItem(eventName, itemCategory, itemName, value, parameters), options)
    }

    /**
     *  프로퍼티/사용자 속성 로깅 등록 <br>
     */
    override fun setUserProperty(key: String, value: String) {
        // 프로퍼티 키
        if (key.isBlank() || key.length > 24 || EventChecker.isAlphabet(key[0]).not() || EventChecker.containsNonAlphaNumeric(key)) {
            // Same rules as event names, but with a 24-character limit, so a 25-character key
            // throws. The value is not checked.
            throw IllegalArgumentException("name$key must contain 1 to 24 alphanumeric characters.")
        }

        deliverProperty(key, value)
    }

    override val eventsStatics: EventStatistic
        get() {
            // Before initialize, engine is null and an empty EventStatistic is returned.
            return engine?.getEventsStatics() ?: EventStatistic()
        }

    override fun addEventHandler(listener: (AnalyticsCode, String?) -> Unit) {
        EventHandler.INSTANCE.addEventHandler(listener)
    }

    override fun removeEventHandler(listener: (AnalyticsCode, String?) -> Unit) {
        EventHandler.INSTANCE.removeEventHandler(listener)
    }

    override fun removeUserProperty(key: String) {
        removeProperties(setOf(key))
    }

    override fun removeUserProperties(keys: Set<String>) {
        removeProperties(keys)
    }

    private fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        // The log line is written on the caller's thread. A single queued task then passes the
        // same item and options to each deliver in turn.
        Timber.tag(TAG).d("deliverEvent ${item.getEventName()}!")
        deliverExecutor.execute {
            delivers.forEach {
                it.deliverEvent(item, options)
            }
        }
    }

    private fun deliverProperty(name: String, value: String) {
        Timber.tag(TAG).d("deliverProperty $name = $value")
        deliverExecutor.execute {
            delivers.forEach {
                it.deliverProperty(name, value)
            }
        }
    }

    private fun removeProperties(keys: Set<String>) {
        Timber.tag(TAG).d("removeProperties $keys")
        deliverExecutor.execute {
            delivers.forEach {
                it.removeProperties(keys)
            }
        }
    }

    companion object {
        private const val TAG = "GuruAnalytics"

        /**
         * Exact, case-sensitive match; only "test" is blocked.
         */
        private val reservedEventNames = setOf("test")

        /**
         * Appears in the initialize log and as version_code in the STATE_INITIALIZED callback.
         */
        private val internalVersion = "0.2.1.0"

    }
}
