package guru.core.analytics.data.db.utils

/**
 * What runInTransactionEx does with a transaction's result: emit it, complete empty, or fail.
 */
enum class ResultBehavior {
    SUCCESS,
    IGNORE,
    ERROR
}
