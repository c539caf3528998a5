/*
 * Holds one element together with an iterator of the same element type.
 */
package com.weldenor.trading.common

internal data class SequenceElementWrapper<T>(
    val next: T,
    val iterator: Iterator<T>
)
