package com.weldenor.trading.common

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that unwraps each [Result] collected.
 * @param downstream The [FlowCollector] to emit the unwrapped value to.
 */
internal class ShareInWithExceptionUnwrapCollector<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<Result<T>> {
    /**
     * A failed Result rethrows its original exception here instead of
     * emitting.
     */
    override suspend fun emit(value: Result<T>) = downstream.emit(value.getOrThrow())
}
