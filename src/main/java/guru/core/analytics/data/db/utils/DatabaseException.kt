/*
 * Exception with an optional cause, which runInTransactionEx uses to report a transaction that
 * returned an error result.
 */
package guru.core.analytics.data.db.utils

class DatabaseException(
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
