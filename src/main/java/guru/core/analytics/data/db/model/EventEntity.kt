/*
 * Room entity for the events table, keyed by the string id and indexed on at, session and status,
 * the columns the DAO filters and sorts by. json is the only mutable field, and version is stored
 * as events_version.
 */
package guru.core.analytics.data.db.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "events",
    primaryKeys = ["id"],
    indices = [
        Index(value = ["at"], name = "idx_at"),
        Index(value = ["session"], name = "idx_session"),
        Index(value = ["status"], name = "idx_status")
    ]
)
data class EventEntity(
    @ColumnInfo(name = "id")
    val id: String,
    @ColumnInfo(name = "session")
    val session: String,
    @ColumnInfo(name = "json")
    var json: String,
    @ColumnInfo(name = "ext")
    val ext: String,
    @ColumnInfo(name = "priority")
    val priority: Int,
    @ColumnInfo(name = "status")
    val status: Int,
    @ColumnInfo(name = "at")
    val at: Long,
    @ColumnInfo(name = "event")
    val event: String,
    @ColumnInfo(name = "events_version")
    val version: Int
)
