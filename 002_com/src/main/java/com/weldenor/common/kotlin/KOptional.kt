/*
 * A three-state optional: Unset, or a Value that may itself hold null, so callers can tell a
 * missing value from an explicit null.
 */
package com.weldenor.common.kotlin

sealed class KOptional<out T> {
    object Unset : KOptional<Nothing>()
    data class Value<out T>(val value: T) : KOptional<T>()

    fun isUnset(): Boolean {
        return this == Unset
    }

    fun isSet(): Boolean {
        return !isUnset()
    }

    fun isNull(): Boolean {
        return this is Value<*> && this.value == null
    }

    fun takeIfSet(): Value<T>? {
        // The cast holds because Value is the only subclass besides Unset.
        return if (this.isSet()) this as Value<T> else null
    }

    fun <R> letIfSet(block: (T) -> R): R? {
        return takeIfSet()?.let { block(it.value) }
    }

}
