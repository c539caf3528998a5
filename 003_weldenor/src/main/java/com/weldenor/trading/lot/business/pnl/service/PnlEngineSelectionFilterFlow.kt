/*
 * Lazily wraps an event flow; each collection hands the downstream collector, engine, query and
 * current-state reference to a SelectionFilterCollector.
 */
package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.lot.common.event.Event
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PnlEngineSelectionFilterFlow(
    private val flow: Flow<Event>,
    private val engine: PnlEngine,
    private val query: PnlQuery,
    private val current: Ref.ObjectRef<LotPositionState.Current>
) : Flow<Event> {
    override suspend fun collect(collector: FlowCollector<Event>) {
        // A new collector is built per collect call, so only the Ref is shared between
        // collections.
        flow.collect(SelectionFilterCollector(collector, engine, query, current))
    }

}
