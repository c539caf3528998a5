package com.weldenor.trading.common

import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that emits a [Result.success] downstream for each item collected.
 * @param downstream The [FlowCollector] to emit the wrapped values to.
 */
internal class ShareInWithExceptionMapCollector<T>(
    private val downstream: FlowCollector<Result<T>>
) : FlowCollector<T> {
    /**
     * Only successes are produced here, so a failed Result never originates from this collector.
     */
    override suspend fun emit(value: T) = downstream.emit(Result.success(value))
}
