package com.weldenor.trading.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] that upon collection starts the [upstream] and for each item collected emits a [Result.success].
 * @param upstream The flow to collect.
 */
internal class ShareInWithExceptionMapFlow<T>(
    private val upstream: Flow<T>
) : Flow<Result<T>> {
    override suspend fun collect(collector: FlowCollector<Result<T>>) {
        // A new collector wraps the downstream on every collect, so each collection is independent
        // and exceptions from upstream propagate unwrapped.
        upstream.collect(ShareInWithExceptionMapCollector(collector))
    }
}
