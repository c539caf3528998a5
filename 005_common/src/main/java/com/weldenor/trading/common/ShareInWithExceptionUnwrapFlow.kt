package com.weldenor.trading.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] that unwraps [Result.getOrNull] as it collects the [upstream].
 * @param upstream The flow to collect.
 */
internal class ShareInWithExceptionUnwrapFlow<T>(
    private val upstream: Flow<Result<T>>
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        // Each collection gets its own unwrapping collector; failures are not caught here and
        // reach the caller directly.
        upstream.collect(ShareInWithExceptionUnwrapCollector(collector))
    }
}
