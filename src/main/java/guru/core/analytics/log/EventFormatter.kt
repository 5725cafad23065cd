/*
 * Writes each log record as just its formatted message on its own line.
 */
package guru.core.analytics.log

import java.util.logging.Formatter
import java.util.logging.LogRecord

internal class EventFormatter : Formatter() {
    override fun format(record: LogRecord?): String {
        if (record == null) return ""
        return "${formatMessage(record)}\n"
    }
}
