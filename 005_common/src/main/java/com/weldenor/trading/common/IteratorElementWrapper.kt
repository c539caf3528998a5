/*
 * Pairs a head element already taken with the iterator it came from.
 */
package com.weldenor.trading.common

internal data class IteratorElementWrapper<T>(
    val next: T,
    val iterator: Iterator<T>,
)
