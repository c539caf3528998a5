/*
 * On each Unit signal, loads a selection for the query, stores it in the reference and then emits
 * it. Anything reading that reference sees the new value before downstream runs.
 */
package com.weldenor.trading.lot.business.pnl.service

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class SelectionLoadCollector(
    private val current: Ref.ObjectRef<LotSelection>,
    private val engine: PnlEngine,
    private val query: PnlQuery,
    private val downstream: FlowCollector<LotSelection>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        current.element = engine.load(query)
        downstream.emit(current.element)
    }
}
