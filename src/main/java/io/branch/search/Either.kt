package io.branch.search

/**
 * No carries the error and Yes the value. Nothing lets each fit any Either.
 */
internal sealed class Either<out NO, out YES> {

    fun isYes(): Boolean = when (this) {
        is Yes -> true
        is No -> false
    }

    data class No<out NO>(val value: NO) : Either<NO, Nothing>()
    data class Yes<out YES>(val value: YES) : Either<Nothing, YES>()
}
