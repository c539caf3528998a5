/*
 * Wraps a Boolean flow so each collection passes the source values through
 * UnsafeTransformCollector8 before they reach the given collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UnsafeTransformFlow8(private val flow: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(UnsafeTransformCollector8(collector))
    }
}
