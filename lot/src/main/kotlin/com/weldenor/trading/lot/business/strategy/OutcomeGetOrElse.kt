package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Outcome

/** The value of an [Outcome.Ok], or what [onErr] makes of the error of an [Outcome.Err] (it may also return early). */
internal inline fun <T, E> Outcome<T, E>.getOrElse(onErr: (E) -> T): T = when (this) {
    is Outcome.Ok -> value
    is Outcome.Err -> onErr(error)
}

/** Runs [action] with the error of an [Outcome.Err]; hands the outcome on unchanged. */
internal inline fun <T, E> Outcome<T, E>.onFailure(action: (E) -> Unit): Outcome<T, E> {
    // Because this is inline, [action] may return from the calling function. The outcome is
    // returned as it came, so calls can be chained.
    if (this is Outcome.Err) action(error)
    return this
}
