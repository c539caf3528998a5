package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

// Emits true while the state is not connected.
internal class MappedConnectedCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Inverted: a connected state emits false. A non-TitanState value throws
        // ClassCastException.
        collector.emit(!((value as TitanState).connected))
    }
}
