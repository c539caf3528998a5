/*
 * Drops every event except those the engine says should trigger a reload for this query and the
 * selection held in the reference, which is read again on each emit.
 */
package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.lot.common.event.Event
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class SelectionFilterCollector(
    private val downstream: FlowCollector<Event>,
    private val engine: PnlEngine,
    private val query: PnlQuery,
    private val current: Ref.ObjectRef<LotSelection>,
) : FlowCollector<Event> {
    override suspend fun emit(value: Event) {
        if (engine.triggersReload(value, query, current.element)) downstream.emit(value)
    }
}
