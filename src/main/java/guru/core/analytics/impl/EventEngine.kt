/*
 * Signals, batches and uploads stored analytics events, and keeps running totals of events logged,
 * expired and uploaded. start runs only once: prepare deletes expired rows, then after an optional
 * delay the work scheduler starts EventDispatcher, logs first_open and builds the polling
 * pipeline. deliverEvent pushes a tick into pendingEventSubject, and priority 0 also pushes into
 * forceUploadSubject. While the network value is true, each buffered batch or force signal loads
 * up to 500 rows, cuts them into batchLimit chunks and uploads them. Rows are deleted only when
 * their chunk uploads; a failed chunk has its rows reset so a later poll picks them up again.
 */
package guru.core.analytics.impl

import android.content.Context

import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.api.GuruRepository
import guru.core.analytics.data.api.ServiceLocator
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.model.EventStatistic
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.AnalyticsOptions
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.log.PersistentTree
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.ApiParamUtils
import guru.core.analytics.utils.DateTimeUtils

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.ceil
import kotlin.math.min

import timber.log.Timber

/**
 * Worker which manage the events storage and upload.
 * [start] is the entry point to start the upload
 * process.
 */
internal class EventEngine(
    private val context: Context,
    private val batchLimit: Int = DEFAULT_BATCH_LIMIT,
    private val uploadPeriodInSeconds: Long = DEFAULT_UPLOAD_PERIOD_IN_SECONDS,
    private val eventExpiredInDays: Int = DEFAULT_EVENT_EXPIRED_IN_DAYS,
    private val uploadEventBaseUrl: String? = null
) : EventDeliver {

    /**
     * Built on first use from the application context, with the optional base URL passed through
     * to ServiceLocator unchanged.
     */
    private val guruRepository: GuruRepository by lazy {
        ServiceLocator.provideGuruRepository(
            context.applicationContext,
            uploadEventBaseUrl
        )
    }
    /**
     * Holds the first-open flag and the three counters that getEventsStatics reads.
     */
    private val preferencesManager: PreferencesManager by lazy {
        PreferencesManager.getInstance(context)
    }

    /**
     * Collects the subscriptions made by prepare, pollEvents and logEventWithoutDelay.
     */
    private var compositeDisposable = CompositeDisposable()

    /**
     * Values are just ticks (always 1); only how many arrive and when they arrive matters to the
     * buffer in pollEvents.
     */
    private val pendingEventSubject = PublishSubject.create<Int>()
    /**
     * A PublishSubject does not replay, so emissions sent before pollEvents subscribes are lost;
     * startWork therefore calls forceUpload only after pollEvents.
     */
    private val forceUploadSubject = PublishSubject.create<Boolean>()

    /**
     * Makes start one-shot: later calls, even concurrent ones, fail the compareAndSet and do
     * nothing.
     */
    private val started = AtomicBoolean(false)

    /**
     * Start daemon for event Upload
     *
     * @param startUploadDelay in seconds
     */
    fun start(startUploadDelay: Long?) {
        if (started.compareAndSet(false, true)) {
            // Runs right away, not after the delay, so expired rows are removed on dbScheduler
            // before the first upload can happen.
            prepare()
            ConnectionStateMonitor.bindConnectionStateChanged(context.applicationContext)
            // A null delay becomes 0, which runs the block at once; a delay of 30 runs it on the
            // work thread 30 seconds later.
            scheduler.scheduleDirect(
                {
                    EventDispatcher.start()
                    logFirstOpen()
                    startWork()

                    if (EventHandler.INSTANCE.canCallback) {
                        EventHandler.INSTANCE.notifyEventHandler(
                            AnalyticsCode.STATE_START_WORK,
                            mapOf("startUploadDelayInSecond" to startUploadDelay)
                        )
                    }
                },
                startUploadDelay ?: 0,
                TimeUnit.SECONDS
            )
        }
    }

    private fun logFirstOpen() {
        // isFirstOpen is nullable, and only an explicit true logs the event; null and false skip
        // it.
        if (preferencesManager.isFirstOpen == true) {
            GuruAnalytics.INSTANCE.logEvent("first_open", options = AnalyticsOptions(0))
            // Cleared right after logging, so first_open is sent once per stored flag.
            preferencesManager.isFirstOpen = false
            if (EventHandler.INSTANCE.canCallback) {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FIRST_OPEN)
            }
        }

    }

    /**
     * The order matters: pollEvents must subscribe first so the force signal that follows reaches
     * it and starts an upload of rows left over from earlier runs.
     */
    private fun startWork() {
        // poll event daemon
        pollEvents()
        // force upload handler
        forceUpload()
        Timber.d("UploadEventDaemon started!!")
    }

    /**
     * Chunk count is ceil(size / batchLimit). With 60 rows and a limit of 25 that gives 3 chunks:
     * 0–25, 25–50 and 50–60. An empty list gives no chunks. Chunks are subList views of the input.
     */
    private fun splitEntities(entities: List<EventEntity>): Flowable<List<EventEntity>> {
        val size = entities.size
        return Flowable.fromIterable<List<EventEntity>>(
            (0 until ceil(size.toDouble() / batchLimit).toInt())
                .map {
                    entities.subList(
                        it * batchLimit,
                        min(size, ((it + 1) * batchLimit))
                    )
                }
        )
    }

    /**
     * This method be called to prepare for upload job
     */
    private fun prepare() {
        // validateEvents turns its own errors into (-1, -1), so failures normally show up in the
        // debug log and not in the error consumer.
        compositeDisposable.add(validateEvents().subscribe(
            { (deleted, reset) ->
                Timber.d("validateEvents deleted:$deleted reset:$reset")
            },
            Timber::e
        ))
    }

    private fun pollEvents() {
        // 1. Try collecting pending events
        logDebug("pollEvents()!! $uploadPeriodInSeconds $batchLimit")
        // Emits a list when uploadPeriodInSeconds passes or batchLimit ticks have arrived,
        // whichever comes first. With the defaults, 25 events within 10 seconds emit at once. The
        // timer also emits empty lists, so a poll happens every period even without new events.
        val pendingEvent = pendingEventSubject
            .buffer(
                uploadPeriodInSeconds,
                TimeUnit.SECONDS,
                batchLimit
            ) //This will run on the computation() scheduler by default
            .toFlowable(BackpressureStrategy.DROP)
            .doOnNext { logDebug("pendingEvent ${it.size}") }

        // 2. Grab connectStateFlowable
        val network = ConnectionStateMonitor
            .getConnectStateFlowable()
            .doOnNext{logDebug("network $it")}

        // 3. Combine two events, forceUploadSubject and pendingEvent
        // forceUploadSubject will be true, pendingEvent can be anything
        // so that if any of the events come up, uploadEvents() will be invoked
        val eventNotification = Flowable
            .merge(
                pendingEvent
                ,
                forceUploadSubject.toFlowable(
                    BackpressureStrategy.DROP
                )
            )

        // 4. Combine with network and filter
        compositeDisposable.add(Flowable
            .combineLatest(
                eventNotification,
                network,
                BiFunction { _, value -> value }
            )
            .filter {
                // Only a true network value gets through to uploadEvents.
                logDebug("pollEvent filter $it")
                it }
            .flatMap { uploadEvents(500) }
            .subscribe())
    }

    /**
     * Deletes expired events and emits the result of the deletion,
     * or (-1, -1) on failure.
     */
    internal fun validateEvents(): Single<Pair<Int, Int>> {
        // With the default of 7 days, the cutoff is now minus 7 × DAYS_IN_MILLIS. The Int is
        // multiplied by a Long, so the product is computed as a Long.
        return Single.create<Pair<Int, Int>> { emitter ->
            val currentTimeMillis = DateTimeUtils.eventAt()
            val expiredEventTimePoint = currentTimeMillis - eventExpiredInDays * DateTimeUtils.DAYS_IN_MILLIS.toLong()
            Timber.d(
                "validateEvents $currentTimeMillis $expiredEventTimePoint $eventExpiredInDays"
            )
            GuruAnalyticsDatabase.getInstance()
                .eventDao().run {
                    // The first value is the deleted count, used for the counter; prepare logs
                    // both values as deleted and reset.
                    val pairResult = deleteExpiredEvents(expiredEventTimePoint)
                    if (pairResult.first > 0) {
                        // The total builds up across runs; a missing stored value counts as 0.
                        preferencesManager.eventCountDeleted = (preferencesManager.eventCountDeleted ?: 0) + pairResult.first
                        if (EventHandler.INSTANCE.canCallback) {
                            EventHandler.INSTANCE.notifyEventHandler(
                                AnalyticsCode.DELETE_EXPIRED, mapOf(
                                    "expiredCount" to pairResult.first,
                                    "allDeleteCount" to preferencesManager.eventCountDeleted
                                )
                            )
                        }
                    }

                    emitter.onSuccess(pairResult)
                }
        }.subscribeOn(dbScheduler)
            .onErrorReturn{ e ->
                if (EventHandler.INSTANCE.canCallback) {
                    EventHandler.INSTANCE.notifyEventHandler(
                        AnalyticsCode.ERROR_DELETE_EXPIRED, mapOf(
                            "message" to e.message,
                            "cause" to e.cause?.toString(),
                            "stackTrace" to e.stackTrace.contentToString()
                        )
                    )
                }
                // Means failure. Its first value is not above 0, so the counters and callbacks are
                // skipped.
                Pair(-1,-1)
            }
    }

    /**
     * @param count load how many events at once
     */
    internal fun uploadEvents(count: Int):
            Flowable<List<EventEntity>> {
        val eventDao = GuruAnalyticsDatabase.getInstance().eventDao()
        logDebug("uploadEvents: $count")
        // subscribeOn puts the load-and-mark on dbScheduler. Empty results stop here. Chunks are
        // uploaded concurrently through flatMapSingle. Failed chunks come back as empty lists and
        // are filtered out, so deleteEvents only sees uploaded rows and runs on dbScheduler
        // because of the observeOn in uploadEventsInternal.
        return Flowable.just<Int>(count)
            .map(eventDao::loadAndMarkUploadEvents)
            .onErrorReturn { e ->
                if (EventHandler.INSTANCE.canCallback) {
                    EventHandler.INSTANCE.notifyEventHandler(
                        AnalyticsCode.ERROR_LOAD_MARK, mapOf(
                            "count" to count,
                            "message" to e.message,
                            "cause" to e.cause?.toString(),
                            "stackTrace" to e.stackTrace.contentToString()
                        )
                    )
                }
                // After a failure the load is tried once more with the smaller batchLimit; if that
                // also throws, the error goes on downstream.
                eventDao.loadAndMarkUploadEvents(batchLimit)
            }
            .filter{ it.isNotEmpty() }
            .subscribeOn(dbScheduler)
            .observeOn(scheduler)
            .concatMap(this::splitEntities)
            .flatMapSingle(this::uploadEventsInternal)
            .filter{ it.isNotEmpty() }
            .doOnNext { entities ->
                eventDao.deleteEvents(entities)
                // In debug builds, each uploaded row is also written at PersistentTree's event
                // priority.
                if (GuruAnalytics.INSTANCE.isDebug) {
                    entities.forEach {
                        logEvent(it)
                    }
                }
            }
    }

    private fun uploadEventsInternal(
        entities: List<EventEntity>,
        withoutDelay: Boolean = false
    ): Single<List<EventEntity>> {
        // One request per chunk, carrying every entity in it.
        val apiParam = ApiParamUtils.generateApiParam(entities)
        return guruRepository
            .uploadEvents(apiParam)
            .map { true }
            .observeOn(dbScheduler)
            .doOnError {
                // Runs on dbScheduler. Rows sent without delay were never stored, so they are
                // added. Rows from polling were marked at load, so they are reset to their default
                // state and a later poll can pick them up.
                if (withoutDelay) {
                    GuruAnalyticsDatabase
                        .getInstance()
                        .eventDao()
                        .addEvents(entities)
                } else {
                    GuruAnalyticsDatabase
                        .getInstance()
                        .eventDao()
                        .updateEventDefault(entities)
                }
                if (EventHandler.INSTANCE.canCallback) {
                    EventHandler.INSTANCE.notifyEventHandler(
                        AnalyticsCode.UPLOAD_FAIL, mapOf(
                            "count" to entities.size,
                            "eventNames" to entities.joinToString(",") { it.event },
                            "message" to it.message,
                            "cause" to it.cause?.toString(),
                            "stackTrace" to it.stackTrace.contentToString()
                        )
                    )
                }
            }
            .doOnSuccess {
                // Adds the chunk size, so a stored 25 plus a chunk of 10 becomes 35.
                preferencesManager.eventCountUploaded = (preferencesManager.eventCountUploaded ?: 0) + entities.size
                if (EventHandler.INSTANCE.canCallback) {
                    EventHandler.INSTANCE.notifyEventHandler(
                        AnalyticsCode.UPLOAD_SUCCESS,
                        mapOf(
                            "count" to entities.size,
                            "eventNames" to entities.joinToString(",") { it.event },
                            "allUploadedCount" to preferencesManager.eventCountUploaded
                        )
                    )
                }
            }
            .onErrorReturn { false }
            .map { if (it) entities else emptyList() }
    }

    /**
     * Builds an entity through EventInfoStore and uploads it right away when the device is online;
     * offline, it is stored for the regular polling path.
     */
    private fun logEventWithoutDelay(
        eventName: String,
        itemCategory: String? = null,
        itemName: String? = null,
        value: Int? = null,
        parameters: Map<String, Any>? = null
    ) {
        val eventItem = EventItem(eventName, itemCategory, itemName, value, parameters)
        EventInfoStore
            .deriveEvent(eventItem)
            .let { mutableListOf(it) }
            .let { Flowable.just(it) }
            .flatMap { entities: MutableList<EventEntity> ->
                if (!AndroidUtils.isInternetAvailable(context)) {
                    // Stored and nothing emitted, so no upload is attempted.
                    GuruAnalyticsDatabase.getInstance().eventDao()
                        .addEvents(entities)
                    Flowable.empty()
                } else {
                    Flowable.just<List<EventEntity>>(entities)
                }
            }
            .flatMapSingle { entities ->
                uploadEventsInternal(entities, true)
            }
            .subscribe{
                // Do nothing, just send the event
            }
            .let(compositeDisposable::add)
    }


    /**
     * Only the item's arrival is signalled here; its contents are not read. Priority 0 also
     * triggers an immediate upload pass.
     */
    override fun deliverEvent(item: EventItem, options: AnalyticsOptions) {
        pendingEventSubject.onNext(1)
        increaseEventCount()
        if (options.priority == 0) {
            forceUpload()
        }
    }

    /**
     * A missing stored count starts from 0.
     */
    private fun increaseEventCount() {
        preferencesManager.eventCountAll =
            (preferencesManager.eventCountAll ?: 0) + 1
    }


    /**
     * The value itself doesn't matter; any emission in the merged stream leads to an upload while
     * the network is up.
     */
    private fun forceUpload() {
        forceUploadSubject.onNext(true)
    }

    override fun deliverProperty(name: String, value: String) {
        // Properties are not uploaded by this deliverer
    }

    override fun removeProperties(keys: Set<String>) {
        // Properties are not uploaded by this deliverer
    }

    /**
     * Returns the counters in the order all, deleted, uploaded, with missing values as 0.
     */
    fun getEventsStatics(): EventStatistic {
        return EventStatistic(
            preferencesManager.eventCountAll ?: 0,
            preferencesManager.eventCountDeleted ?: 0,
            preferencesManager.eventCountUploaded ?: 0,
        )
    }

    companion object {
        const val DEFAULT_BATCH_LIMIT = 25
        const val DEFAULT_UPLOAD_PERIOD_IN_SECONDS = 60L
        const val DEFAULT_EVENT_EXPIRED_IN_DAYS = 7
        private const val TAG = "UploadEvents"
        /**
         * Two separate single threads: one runs the start block, chunk splitting and upload
         * results, and the other runs every database call in order.
         */
        private val scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
        private val dbScheduler = Schedulers.from(Executors.newSingleThreadExecutor())
        /**
         * Writes only when GuruAnalytics is in debug mode.
         */
        fun logDebug(message: String, vararg args: Any?) {
            if (GuruAnalytics.INSTANCE.isDebug) {
                Timber.tag(TAG).d(message, args)
            }
        }

        /**
         * Shared formatter in the default locale, used only by logEvent to print each entity's at
         * time.
         */
        private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

        fun logEvent(entity: EventEntity) {
            Timber.log(
                PersistentTree.PRIORITY_EVENT,
                "[${dateTimeFormatter.format(entity.at)}] ${entity.event} ${entity.json}",
            )
        }
    }
}
