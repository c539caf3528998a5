/*
 * Presents a state flow as a Boolean flow: each collect calls upstream.collect anew, wrapping the
 * caller's collector so every state is mapped.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CanPlaceOrderFlow(
    private val upstream: Flow<SpxIronCondorState>
): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(CanPlaceOrderCollector(collector))
    }
}
