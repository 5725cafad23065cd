/*
 * Lets Room store a Date as epoch milliseconds and read it back, with null passing through both
 * ways.
 */
package guru.core.analytics.data.db.utils

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
