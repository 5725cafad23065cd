package guru.core.analytics.impl

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.RxWorker
import androidx.work.WorkerParameters
import guru.core.analytics.data.db.GuruAnalyticsDatabase
import guru.core.analytics.data.store.DeviceInfoStore
import guru.core.analytics.log.PersistentTree
import io.reactivex.Single
import timber.log.Timber

class AnalyticsWorker(val context: Context, workerParams: WorkerParameters) : RxWorker(context.applicationContext, workerParams) {

    @SuppressLint("CheckResult")
    override fun createWork(): Single<Result> {
        // Sets up logging, the database and device info here so the work does not rely on app
        // startup having done it.
        // One log tree per process: a later run, or a start that planted one, keeps the first.
        if (Timber.forest().none { it is PersistentTree }) Timber.plant(PersistentTree(context))
        GuruAnalyticsDatabase.initialize(context)
        DeviceInfoStore.setDeviceInfo(context)
        Timber.d("OnWork..")
        val eventEngine = EventEngine(context)
        // Upload runs only after validation succeeds, so rows are deleted or reset before they are
        // read for upload.
        return eventEngine.validateEvents()
                .doOnSuccess { (deletedCount, resetCount) ->
                    Timber.d("validateEvents deleted:$deletedCount reset:$resetCount")
                }
                .toFlowable()
                .flatMap {eventEngine.uploadEvents(500)}
                .map { true }
                .toList()
                .map {
                    Result.success()
                }.onErrorReturn { Result.success() }
    }

    companion object {
        const val WORKER_ID = "GuruAnalytics"
        const val WORKER_TAG = "Analytics"
    }

}
