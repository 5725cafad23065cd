/*
 * Measures how long the app stays in the foreground and reports it as an fg event with a duration
 * in milliseconds. start feeds process visibility into a subject and combines it with a repeating
 * timer on one shared thread. On each tick or visibility change, getFgDuration folds the time
 * since the last check into a running total; once the total passes one hour, it is logged and
 * reset. The total is saved in preferences, so on subscription the saved total is logged first,
 * raised to at least 1. getFgEvent returns the same measure as an event entity.
 */
package guru.core.analytics.impl

import android.content.Context
import android.os.SystemClock
import guru.core.analytics.GuruAnalytics
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.data.model.EventItem
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import timber.log.Timber

class FgEventHelper private constructor() {

    companion object {
        private const val TAG = "FgEventHelper"
        @Volatile
        private var INSTANCE: FgEventHelper? = null

        private const val DEFAULT_FG_UPLOAD_INTERVAL_SECOND: Long = 30
        private const val MINIMUM_FG_UPLOAD_INTERVAL_SECOND: Long = 15
        /**
         * One hour, as the limit in getFgDuration, which measures in elapsedRealtime milliseconds.
         */
        private const val MAXIMUM_FG_UPLOAD_INTERVAL_MILLIS: Long = 3600 * 1000

        /**
         * A single thread keeps all timer work in order, across every start call.
         */
        private val scheduler: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())
        fun getInstance(): FgEventHelper {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: FgEventHelper().also { INSTANCE = it }
            }
        }
    }

    private var preferencesManager: PreferencesManager? = null
    private var compositeDisposable = CompositeDisposable()
    private val lifecycleSubject: BehaviorSubject<Boolean> = BehaviorSubject.create()
    /**
     * Realtime at which the current visible stretch began, or 0 when not visible.
     */
    private val lastTime = AtomicLong(0)
    /**
     * Foreground milliseconds gathered and not yet reported, mirrored to preferences.
     */
    private var fgDuration = AtomicLong(0)

    private fun updateFgDuration(duration: Long) {
        fgDuration.set(duration)
        preferencesManager?.totalDurationFgEvent = duration
    }

    /**
     * start
     * @param fgEventPeriodInSeconds is not less than 15.
     */
    fun start(context: Context, fgEventPeriodInSeconds: Long? = null) {
        preferencesManager = PreferencesManager.getInstance(context)
        ProcessLifecycleMonitor.getInstance().addLifecycleMonitor {
            lifecycleSubject.onNext(it)
            Timber.tag(TAG).d("start addLifecycleMonitor isVisible:$it")
        }
        // Null or negative means 30 seconds, and 0 to 14 is raised to 15. Example: 10 becomes 15,
        // and 60 stays 60.
        var interval = fgEventPeriodInSeconds ?: -1L
        if (interval < 0) {
            interval = DEFAULT_FG_UPLOAD_INTERVAL_SECOND
        } else if (interval < MINIMUM_FG_UPLOAD_INTERVAL_SECOND) {
            interval = MINIMUM_FG_UPLOAD_INTERVAL_SECOND
        }
        val intervalSubscribe = Flowable.interval(0L, interval, TimeUnit.SECONDS)
        // combineLatest emits only after the lifecycle subject has a value, then on every tick and
        // every visibility change, each carrying the latest visibility.
        val disposable = Flowable.combineLatest(intervalSubscribe, lifecycleSubject.toFlowable(BackpressureStrategy.DROP)) { _, isVisible -> isVisible }
                .doOnSubscribe { logFirstFgEvent() }
                .subscribeOn(scheduler)
                .observeOn(scheduler)
                .map { getFgDuration(MAXIMUM_FG_UPLOAD_INTERVAL_MILLIS) }
                .filter { it > 0 }
                .subscribe({
                    // Reached only when more than an hour has gathered, since getFgDuration
                    // returns 0 at or below that limit.
                    logFgEvent(it)
                }, {
                    Timber.e(it)
                })
        compositeDisposable.add(disposable)
        Timber.tag(TAG).d("start interval:$interval ${compositeDisposable.size()}")
    }

    private fun logFirstFgEvent() {
        val preferencesManager = preferencesManager ?: return
        // A saved total of 0 is logged as 1; the total is then cleared so it is not reported
        // twice.
        val duration = preferencesManager.getTotalDurationFgEvent().coerceAtLeast(1)
        logFgEvent(duration)
        updateFgDuration(0)
        Timber.tag(TAG).d("logFirstFgEvent $duration")
    }

    private fun logFgEvent(duration: Long) {
        // Non-positive durations are dropped without logging or notifying.
        if (duration <= 0) return
        val params: Map<String, Any> = mutableMapOf<String, Any>().apply {
            put("duration", duration)
        }
        GuruAnalytics.INSTANCE.logEvent("fg", parameters = params)
        if (EventHandler.INSTANCE.canCallback) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, mapOf("duration" to duration))
        }
    }

    fun getFgEvent(limit: Long = 0): EventEntity? {
        // The default limit of 0 returns any positive total and resets it, so this drains all
        // foreground time not yet reported.
        val duration = getFgDuration(limit)
        if (duration <= 0) return null
        if (EventHandler.INSTANCE.canCallback) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.EVENT_FG, mapOf("duration" to duration))
        }
        val event = EventItem(eventName = "fg", params = mapOf("duration" to duration))
        // Priority 0 is passed to deriveEvent, and the entity is returned, not stored here.
        return EventInfoStore.deriveEvent(event, priority = 0)
    }

    /**
     * Synchronized so that concurrent callers cannot both fold and reset the same stretch.
     */
    @Synchronized
    fun getFgDuration(limit: Long = 0): Long {
        val currentTime = SystemClock.elapsedRealtime()
        val visibleSince = lastTime.get()
        val isVisible = lifecycleSubject.value ?: false
        // The next visible stretch starts now, so each call folds only the time since the previous
        // call; if hidden, no stretch stays open.
        lastTime.set(if (isVisible) currentTime else 0)
        // Example: stored 5000, visibleSince 10000, now 12000 gives totalDuration = 7000.
        val totalDuration = if (visibleSince > 0) {
            fgDuration.get() + currentTime - visibleSince
        } else {
            fgDuration.get()
        }
        Timber.tag(TAG).d("getFgDuration limit:$limit isVisible:$isVisible totalDuration:$totalDuration")
        // A negative limit counts as 0. Above the limit, the total resets and is returned.
        // Otherwise it is kept only if a visible stretch was open, and 0 is returned.
        if (totalDuration > limit.coerceAtLeast(0)) {
            updateFgDuration(0)
            return totalDuration
        } else if (visibleSince > 0) {
            updateFgDuration(totalDuration)
        }
        return 0
    }

}
