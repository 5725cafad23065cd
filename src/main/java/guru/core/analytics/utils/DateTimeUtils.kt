/*
 * Supplies timestamps. Once a server time is set, eventAt follows the monotonic elapsed clock from
 * that point.
 */
package guru.core.analytics.utils

import android.os.SystemClock
import java.util.Date

internal object DateTimeUtils {
    fun now(): Date {
        return Date(System.currentTimeMillis())
    }

    const val DAYS_IN_MILLIS = 24 * 60 * 60 * 1000

    // The time difference calculated from startup.(milli seconds)
    private var timeDifference = 0L

    fun eventAt(): Long {
        return when {
            // Server time 1,000,000 at elapsed 200 gives a difference of 999,800, so elapsed 500
            // returns 1,000,300. A difference of zero or less falls back to the device clock.
            timeDifference > 0 -> timeDifference + SystemClock.elapsedRealtime()
            else -> System.currentTimeMillis()
        }
    }

    fun initServerTime(lastServiceTime: Long) : Long {
        timeDifference = lastServiceTime - SystemClock.elapsedRealtime()
        return lastServiceTime
    }
}
