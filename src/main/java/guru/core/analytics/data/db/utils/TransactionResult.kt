/*
 * Holds what a transaction callback returns: an optional value and a behavior that tells
 * runInTransactionEx whether to emit it, complete empty, or fail. The companion factories build
 * the three shapes, and only the error shape carries a cause.
 */
package guru.core.analytics.data.db.utils

data class TransactionResult<out Value>(
    val value: Value?,
    val behavior: ResultBehavior,
    val cause: Throwable? = null
) {
    companion object {
        fun <Value> obtainIgnoreResult() = TransactionResult<Value>(
            value = null,
            behavior = ResultBehavior.IGNORE
        )

        /**
         * With the default null value, the Maybe completes empty instead of emitting.
         */
        fun <Value> obtainSuccessResult(value : Value? = null) = TransactionResult(
            value = value,
            behavior = ResultBehavior.SUCCESS
        )

        fun <Value> obtainErrorResult(throwable: Throwable? = null) = TransactionResult<Value>(
            value = null,
            behavior = ResultBehavior.ERROR,
            cause = throwable
        )
    }
}
