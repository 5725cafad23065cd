/*
 * Holds the single Room database for analytics events, built once from the application context,
 * and hands out its EventDao. initialize must run before getInstance, which throws while the
 * instance is still null. The runInTransaction helpers return an empty Maybe in that case instead
 * of throwing. The @Volatile instance is written only inside the synchronized initialize, so
 * repeat calls keep the first database. The builder registers MIGRATIONS and a callback that logs
 * creation and opening.
 */
package guru.core.analytics.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import guru.core.analytics.data.db.dao.EventDao
import guru.core.analytics.data.db.migrations.MIGRATIONS
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.db.utils.TransactionResult
import guru.core.analytics.data.db.utils.runInTransactionEx
import io.reactivex.Maybe
import java.lang.ref.SoftReference
import timber.log.Timber

@Database(
    entities = [EventEntity::class],
    version = 1,
    exportSchema = false
)
abstract class GuruAnalyticsDatabase : RoomDatabase() {

    abstract fun eventDao(): EventDao

    companion object {
        //singleton
        @Volatile
        private var instance: GuruAnalyticsDatabase? = null

        private fun getContext(): Context {
            return appContext.get()!!
        }

        /**
         * A soft reference to the application context is kept rather than the caller's context, so
         * no Activity is retained; getContext throws if the reference has been cleared.
         */
        private lateinit var appContext: SoftReference<Context>

        @Synchronized
        fun initialize(context: Context) {
            if (instance == null) {
                appContext = SoftReference(context.applicationContext)
                instance = newInstance()
            }
        }

        fun getInstance(): GuruAnalyticsDatabase {
            return instance!!
        }

        //db name
        private const val dbName = "guru_analytics"

        private fun newInstance(): GuruAnalyticsDatabase {
            return Room.databaseBuilder(
                getContext(),
                GuruAnalyticsDatabase::class.java, dbName
            )
            .addMigrations(*MIGRATIONS)
            .addCallback(object : RoomDatabase.Callback() {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    Timber.d("database onCreate")
                    super.onCreate(db)
                }

                override fun onOpen(db: SupportSQLiteDatabase) {
                    Timber.d("database onOpen")
                    super.onOpen(db)
                }
            })
            .build()
        }

        /**
         * Delegates to runInTransactionEx, passing defVal along; without a built database the
         * callback is never run.
         */
        fun <T : Any> runInTransaction(
            callback: () -> TransactionResult<T>,
            defVal: T
        ): Maybe<T> {
            return instance?.let {
                it.runInTransactionEx(callback, defVal)
            } ?: Maybe.empty()
        }

        /**
         * Same as the overload above but without a default value.
         */
        fun <T : Any> runInTransaction(callback: () -> TransactionResult<T>): Maybe<T> {
            return instance?.runInTransactionEx(callback) ?: Maybe.empty()
        }
    }
}
