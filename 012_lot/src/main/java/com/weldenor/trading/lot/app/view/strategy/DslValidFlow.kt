/*
 * Exposes an OptionOmegaState flow as a Boolean flow of dslValid values. Each collect call
 * collects upstream again, through a fresh DslValidCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DslValidFlow(private val upstream: Flow<OptionOmegaState>) : Flow<Boolean> {
    public override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DslValidCollector(collector))
    }
}
