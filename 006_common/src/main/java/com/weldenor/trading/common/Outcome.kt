/*
 * Result type where Ok carries a value and Err an error, with helpers that test the case or return
 * its payload, else null.
 */
package com.weldenor.trading.common

sealed class Outcome<out T, out E> {

    data class Ok<T>(val value: T) : Outcome<T, Nothing>()

    data class Err<E>(val error: E) : Outcome<Nothing, E>()

    val isOk: Boolean
        get() = this is Ok

    val isErr: Boolean
        get() = this is Err

    fun getOrNull(): T? = (this as? Ok<T>)?.value

    fun errorOrNull(): E? = (this as? Err<E>)?.error
}
