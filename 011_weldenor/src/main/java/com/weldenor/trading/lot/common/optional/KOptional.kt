/*
 * Three-way optional: Unset, or a Value that may itself hold null, which tells "explicitly null"
 * apart from "never set".
 */
package com.weldenor.trading.lot.common.optional

sealed class KOptional<out T> {
    object Unset : KOptional<Nothing>()

    data class Value<T>(val value: T) : KOptional<T>()

    fun isUnset(): Boolean {
        return this == Unset
    }

    fun isSet(): Boolean {
        return !isUnset()
    }

    fun isNull(): Boolean {
        return this is Value && this.value == null
    }

    fun takeIfSet(): Value<out T>? {
        return if (isSet()) this as Value<out T> else null
    }

    fun <R> letIfSet(block: (@UnsafeVariance T) -> R): R? {
        // Yields null when unset and also when the held value is null, so block is never called
        // with null.
        return takeIfSet()?.value?.let { block(it) }
    }
}
