/*
 * A Timber tree that writes log calls to rotating files in an app-specific logs directory. A call
 * at priority PRIORITY_EVENT goes to the event logger, which writes only the message to event.dat.
 * Every other priority is mapped to a java.util.logging level and goes to main.log with a
 * timestamp. The directory and both loggers are created lazily on first use, and zipLogs packs the
 * same directory into a zip file.
 */
package guru.core.analytics.log

import android.content.Context
import android.os.Environment
import android.util.Log
import guru.core.analytics.utils.ZipUtils
import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.Logger
import timber.log.Timber

/**
 * When debug is true and a file handler opens, records also reach the parent loggers' handlers as
 * well as the file.
 */
internal class PersistentTree(context: Context, private val debug: Boolean = false) : Timber.Tree() {

    // Custom level that routes event records to the event log
    private val eventLevel = object : Level("EVENT", PRIORITY_EVENT) {}

    /**
     * Uses app-specific external storage when it is mounted and not removable, and internal
     * storage otherwise; mkdirs ignores a directory that already exists.
     */
    private val resolvedLogsDirectory: File by lazy {
        val baseDir = if (
            Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
            && !Environment.isExternalStorageRemovable()
        ) {
            context.getExternalFilesDir(null)
        } else {
            context.filesDir
        }

        File(baseDir, LOGS_DIRECTORY).apply { mkdirs() }
    }

    private val mainLogger: Logger by lazy {
        // Logger.getLogger returns the shared logger for this name, so a handler added here stays
        // attached for the whole process.
        val logger = Logger.getLogger(LOGGER_NAME_MAIN)

        // A handler that fails to open becomes null, and the logger then gets no file handler from
        // this block.
        val handler: FileHandler? = runCatching {
            val pattern = resolvedLogsDirectory.path + "/" + LOG_FILE_NAME_MAIN
            // The pattern has no %g and the count is above one, so FileHandler appends the
            // generation number and appends to files main.log.0 through main.log.6, each up to 10
            // MB.
            FileHandler(pattern, FILE_SIZE_IN_BYTE, FILE_COUNT_DAILY, true)
        }.getOrNull()

        handler?.let {
            it.formatter = MainFormatter()
            logger.useParentHandlers = debug
            logger.addHandler(it)
        }

        logger
    }

    private val eventLogger: Logger by lazy {
        val logger = Logger.getLogger(LOGGER_NAME_EVENT)

        val handler: FileHandler? = runCatching {
            val pattern = resolvedLogsDirectory.path + "/" + LOG_FILE_NAME_EVENT
            // A count of 5 gives files event.dat.0 through event.dat.4, each up to 10 MB.
            FileHandler(pattern, FILE_SIZE_IN_BYTE, FILE_COUNT_EVENT, true)
        }.getOrNull()

        handler?.let {
            it.formatter = EventFormatter()
            logger.useParentHandlers = debug
            logger.addHandler(it)
        }

        logger
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // A PRIORITY_EVENT call (10000) is checked first, so it never falls into the SEVERE branch
        // below; its tag and throwable are not written.
        if (priority == eventLevel.intValue()) {
            eventLogger.log(eventLevel, message)
        }
        else {
            // Log.WARN (5) maps to WARNING, Log.ERROR (6) and ASSERT (7) map to SEVERE, and
            // VERBOSE through INFO (2 to 4) map to INFO.
            val logLevel = when {
                priority == Log.WARN -> Level.WARNING
                priority >= Log.ERROR -> Level.SEVERE
                else -> Level.INFO
            }

            // For example, tag "Net" and message " hi\n" are written as "[Net] hi"; the throwable
            // is not written.
            val logTag = if (tag != null) "[$tag] " else ""
            mainLogger.log(logLevel, logTag + message.trim())
        }
    }

    fun zipLogs(): File? {
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
            Timber.e("SD card not mounted.")
            return null
        }

        // The zip is placed next to the directory, as in .../guru_analytics/logs.zip, and is
        // marked for deletion when the VM exits.
        val zipFile = File("${resolvedLogsDirectory.path}.zip").apply {
            deleteOnExit()
        }
        val isZipCreated = ZipUtils.zip(resolvedLogsDirectory.absolutePath, zipFile.absolutePath)
        return if (isZipCreated) zipFile else null
    }

    companion object {
        private const val LOGS_DIRECTORY = "guru_analytics/logs"

        private const val LOGGER_NAME_MAIN = "main"
        private const val LOG_FILE_NAME_MAIN = "main.log"
        private const val FILE_COUNT_DAILY = 7
        /**
         * 10,485,760 bytes per file.
         */
        private const val FILE_SIZE_IN_BYTE = (1024 * 1024 * 10)

        private const val LOGGER_NAME_EVENT = "event"
        private const val LOG_FILE_NAME_EVENT = "event.dat"
        private const val FILE_COUNT_EVENT = 5

        /**
         * Public so callers can pass it to Timber as a priority; it lies far above Android's
         * priorities, which run from 2 to 7.
         */
        const val PRIORITY_EVENT = 10000
    }
}
