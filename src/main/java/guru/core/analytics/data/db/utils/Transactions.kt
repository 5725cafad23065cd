/*
 * Runs a Room transaction each time the returned Maybe is subscribed and maps the callback's
 * TransactionResult onto it: SUCCESS emits the value, or completes empty when it is null; ERROR
 * fails with a DatabaseException that wraps the cause; IGNORE completes empty.
 */
package guru.core.analytics.data.db.utils

import androidx.room.RoomDatabase
import io.reactivex.Maybe
import java.util.concurrent.Callable

@JvmOverloads
fun <T> RoomDatabase.runInTransactionEx(
    callback: () -> TransactionResult<T>,
    defVal: T? = null
): Maybe<T> {
    return Maybe.create { emitter ->
        val transactionResult = runInTransaction(Callable(callback)) ?: TransactionResult(
            value = defVal,
            behavior = ResultBehavior.SUCCESS
        )

        when (transactionResult.behavior) {
            ResultBehavior.SUCCESS -> {
                // onSuccess ends the Maybe, so the onComplete below only has an effect when value
                // is null.
                transactionResult.value?.let {
                    emitter.onSuccess(it)
                }
                emitter.onComplete()
            }
            ResultBehavior.ERROR -> {
                emitter.onError(DatabaseException("runInTransaction error!", transactionResult.cause))
            }
            else -> emitter.onComplete()
        }
    }
}
