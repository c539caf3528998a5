package com.weldenor.trading.common

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] which maintains a buffer of up to [n] elements.
 * @param buffer The buffer that maintains up to [n] elements.
 * @param n The maximum number of elements in the buffer.
 */
internal class TakeLastCollector<T>(
    private val buffer: ArrayDeque<T>,
    private val n: Int
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Evicting before adding keeps size at most n; with n of 3, emitting 1 through 5 leaves 3,
        // 4, 5.
        if (buffer.size == n) {
            buffer.removeFirst()
        }
        buffer.addLast(value)
    }
}
