package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream state to a Boolean for the downstream collector. */
internal class LambdaMapFlow(
    private val upstream: Flow<SmartEntryOptionsViewState>,
) : Flow<Boolean> {
    /**
     * Each collect call wraps the given collector in a fresh LambdaMapCollector, so every
     * collector gets its own upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LambdaMapCollector(collector))
    }
}

/** Forwards `!connected` of each state to the downstream collector. */
private class LambdaMapCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast holds because the only caller collects a Flow of
        // SmartEntryOptionsViewState; any other element type throws ClassCastException.
        val s = value as SmartEntryOptionsViewState
        downstream.emit(!s.connected)
    }
}
