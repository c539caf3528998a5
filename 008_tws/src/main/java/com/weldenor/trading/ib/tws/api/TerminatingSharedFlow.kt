/*
 * Wraps a SharedFlow so that collect ends by throwing the Throwable that the terminated Deferred
 * yields, and delegates every other member to the source.
 */
package com.weldenor.trading.ib.tws.api

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class TerminatingSharedFlow<T>(
    private val source: SharedFlow<T>,
    internal val terminated: Deferred<Throwable>,
) : SharedFlow<T> by source {
    override suspend fun collect(collector: FlowCollector<T>): Nothing = coroutineScope {
        // When this child throws, coroutineScope cancels the running source collection and collect
        // rethrows that Throwable.
        launch { throw terminated.await() }

        source.collect(collector)
    }


}
