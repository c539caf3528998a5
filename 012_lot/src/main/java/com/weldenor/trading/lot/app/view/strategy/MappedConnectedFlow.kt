/*
 * Each collect runs the TitanState source once; MappedConnectedCollector emits the negated
 * connected flag, so true means disconnected.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedConnectedFlow(private val source: Flow<TitanState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(MappedConnectedCollector(collector))
    }
}
