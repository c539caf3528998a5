/*
 * A single-method validator, so a lambda can serve, returning an optional message for a value.
 */
package com.weldenor.trading.lot.app.javafx.component

fun interface LotValidator<T> {
    fun validate(value: T): String?
}
