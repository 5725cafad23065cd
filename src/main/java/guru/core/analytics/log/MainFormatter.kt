/*
 * Formats each log record as one line with a timestamp, the level name and the message; the
 * timestamp uses the default time zone and locale.
 */
package guru.core.analytics.log

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.logging.Formatter
import java.util.logging.LogRecord

internal class MainFormatter : Formatter() {
    override fun format(record: LogRecord?): String {
        if (record == null) return ""

        val dateTime = dateTimeFormatter.format(record.millis)
        val message = formatMessage(record)
        return "$dateTime ${record.level.name} $message\n"
    }

    private val dateTimeFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
}
