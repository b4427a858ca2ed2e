package io.branch.search

/**
 * No carries the error and Yes the value. Nothing lets each fit any Either.
 */
sealed class Either<out NO, out YES> {

    fun isYes(): Boolean = when (this) {
        is Yes -> true
        is No -> false
    }

    data class No<out NO>(val value: NO) : Either<NO, Nothing>()
    data class Yes<out YES>(val value: YES) : Either<Nothing, YES>()
}

/** This value as the successful side. */
internal fun <T> T.success(): Either.Yes<T> = Either.Yes(this)

/** This error code as the failed side. */
internal fun BranchSearchError.ERR_CODE.failWith(): Either.No<BranchSearchError> = Either.No(BranchSearchError(this))

/** This result, or the one [onNull] gives when there is none. */
internal inline fun <N, Y> Either<N, Y>?.functionalNullHandling(onNull: () -> Either<N, Y>): Either<N, Y> = this ?: onNull()
