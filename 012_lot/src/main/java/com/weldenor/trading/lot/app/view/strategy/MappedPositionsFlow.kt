/*
 * Each collect runs the TitanState source once, emitting every state's positions list through
 * MappedPositionsCollector; collecting again re-runs the source.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedPositionsFlow(private val source: Flow<TitanState>) : Flow<List<TitanPositionItem>> {
    override suspend fun collect(collector: FlowCollector<List<TitanPositionItem>>) {
        source.collect(MappedPositionsCollector(collector))
    }
}
