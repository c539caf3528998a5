package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted `state` to the negation of its connected flag and
 * forwards it to the downstream collector.
 */
internal class SpecialMapCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T is never checked at construction; a value that is not SmartEntryOptionsViewState fails
        // this cast at emit time.
        val s = value as SmartEntryOptionsViewState
        downstream.emit(!s.connected)
    }
}
