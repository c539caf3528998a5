package com.weldenor.trading.common

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that emits each item as a [Result.success].
 * @param downstream The [FlowCollector] to emit the wrapped [Result] to.
 */
internal class WrapExceptionMapCollector<T>(
    private val downstream: FlowCollector<Result<T>>
) : FlowCollector<T> {
    /**
     * Each value becomes a success, so downstream sees failures only if something else emits them.
     */
    override suspend fun emit(value: T) = downstream.emit(Result.success(value))
}
