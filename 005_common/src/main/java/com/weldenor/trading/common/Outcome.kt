/*
 * Helpers for Outcome, a value holding either a success or an error. Each helper branches on Ok or
 * Err, transforming or acting on one side and passing the other through untouched. This lets calls
 * chain, with the result unwrapped at the end by getOrElse, getOrThrow or fold.
 */
package com.weldenor.trading.common

fun <T> Ok(value: T): Outcome<T, Nothing> = Outcome.Ok(value)
fun <E> Err(error: E): Outcome<Nothing, E> = Outcome.Err(error)

inline fun <T, E, R> Outcome<T, E>.map(transform: T.() -> R): Outcome<R, E> = when (this) {
    is Outcome.Ok -> Ok(value.transform())
    is Outcome.Err -> this
}

inline fun <T, E, R> Outcome<T, E>.mapError(transform: E.() -> R): Outcome<T, R> = when (this) {
    is Outcome.Ok -> this
    is Outcome.Err -> Err(error.transform())
}

inline fun <T, E, R> Outcome<T, E>.flatMap(transform: T.() -> Outcome<R, E>): Outcome<R, E> = when (this) {
    is Outcome.Ok -> value.transform()
    is Outcome.Err -> this
}

/**
 * Runs action only for Ok and returns the same receiver, so the call can sit in the middle of a
 * chain.
 */
inline fun <T, E> Outcome<T, E>.onSuccess(action: T.() -> Unit): Outcome<T, E> {
    if (this is Outcome.Ok) value.action()
    return this
}

inline fun <T, E> Outcome<T, E>.onFailure(action: E.() -> Unit): Outcome<T, E> {
    if (this is Outcome.Err) error.action()
    return this
}

inline fun <T, E> Outcome<T, E>.getOrElse(default: E.() -> T): T = when (this) {
    is Outcome.Ok -> value
    is Outcome.Err -> error.default()
}

/**
 * Inside the default lambda, this is the error, so the message embeds the error's string form.
 */
inline fun <T, E> Outcome<T, E>.getOrThrow(
    noinline exception: E.() -> Throwable = { RuntimeException("error causing exception: $this") }
): T = when (this) {
    is Outcome.Ok -> value
    is Outcome.Err -> throw error.exception()
}

inline fun <T, E, R> Outcome<T, E>.fold(onSuccess: T.() -> R, onFailure: E.() -> R): R = when (this) {
    is Outcome.Ok -> value.onSuccess()
    is Outcome.Err -> error.onFailure()
}

/**
 * The error lambda is invoked only when the receiver is null.
 */
inline fun <T, E> T?.okOr(error: () -> E): Outcome<T,E> = if (this != null) Ok(this) else Err(error())
