/*
 * Room DAO for the events table. Rows with status 0 or 1 are pending; any status of 2 or more is
 * left out of counts and loads. Upload batches are read and marked status 1 inside one
 * transaction. Because the state update filters on session, only rows of the current
 * EventInfoStore.SESSION change state. deleteExpiredEvents prunes rows by timestamp and returns
 * rows of other sessions to status 0, so they are loaded again.
 */
package guru.core.analytics.data.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import guru.core.analytics.data.db.model.EventEntity
import guru.core.analytics.data.store.EventInfoStore
import guru.core.analytics.impl.FgEventHelper
import timber.log.Timber

@Dao
abstract class EventDao {

    /**
     * IGNORE skips a row whose id already exists instead of replacing it, so re-adding the same
     * event is harmless.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun addEvent(event: EventEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun addEvents(events: List<EventEntity>)

    /**
     * Emits a new count whenever the table changes, counting only pending rows.
     */
    @Query("SELECT COUNT(id) FROM events WHERE status<2")
    abstract fun getEventCount(): LiveData<Long>

    @Query("SELECT * FROM events WHERE status<2 ORDER BY at DESC LIMIT :limit")
    abstract fun getEvents(limit: Int): List<EventEntity>

    @Query("SELECT * FROM events WHERE status<2 ORDER BY at DESC")
    abstract fun getAllEvents(): List<EventEntity>

    /**
     * Removes at most max rows, whichever the ROWID subquery yields first, regardless of status or
     * age.
     */
    @Query("DELETE FROM events WHERE ROWID IN (SELECT ROWID FROM events LIMIT :max)")
    abstract fun deleteExceedEvents(max: Int)

    @Query("DELETE FROM events WHERE at<=:timestamp")
    abstract fun deleteEvents(timestamp: Long): Int

    @Delete
    abstract fun deleteEvents(events: List<EventEntity>)

    @Query("UPDATE events SET status=:status WHERE status<2")
    abstract fun updateEventState(status: Int): Int

    @Query("UPDATE events SET status=:status WHERE session=:session AND id IN (:keys)")
    abstract fun updateEventState(status: Int, session: String, keys: Array<String>)

    /**
     * Returns the number of reset rows; rows of every status outside the given session go back to
     * 0.
     */
    @Query("UPDATE events SET status=0 WHERE session!=:exceptSession")
    abstract fun resetEventStateExceptSession(exceptSession: String): Int

    fun updateEventUploading(events: List<EventEntity>) {
        val ids = getIds(events)
        updateEventState(1, EventInfoStore.SESSION, ids)
    }

    fun updateEventDefault(events: List<EventEntity>) {
        val ids = getIds(events)
        updateEventState(0, EventInfoStore.SESSION, ids)
    }

    private fun getIds(events: List<EventEntity>) = events.map { item ->
        item.id
    }.toTypedArray()

    @Transaction
    open fun loadAndMarkAllUploadEvents(): List<EventEntity> {
        val events = getAllEvents()
        updateEventUploading(events)
        return events
    }

    @Transaction
    open fun loadAndMarkUploadEvents(limit: Int): List<EventEntity> {
        val events = getEvents(limit).toMutableList()

        if (events.isNotEmpty()) {
            Timber.tag(TAG).d("loadAndMarkUploadEvents limit:$limit size:${events.size}")

            val item = FgEventHelper.getInstance().getFgEvent()
            item?.let {
                // 不需要关心前面重复添加的情况
                addEvent(it) // first
                events.add(it) // last
            }
        }

        // 不需要关心前面重复更新的情况
        updateEventUploading(events)
        return events
    }

    @Transaction
    open fun deleteExpiredEvents(timestamp: Long): Pair<Int, Int> {
        // cleanup
        val deleteEventCount = deleteEvents(timestamp)
        val resetEventCount = resetEventStateExceptSession(EventInfoStore.SESSION)

        return deleteEventCount to resetEventCount
    }

    companion object {
        private const val TAG = "EventDao"
    }
}
