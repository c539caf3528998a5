/*
 * Exposes a state flow as a Boolean flow of canPlaceOrder values, with no work done until collect
 * is called.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CanPlaceOrderFlow(private val source: Flow<ZeroDTEOpeningPutIWMState>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects source again, wrapping the caller's collector so every state
        // becomes one Boolean.
        source.collect(CanPlaceOrderCollector(collector))
    }
}
