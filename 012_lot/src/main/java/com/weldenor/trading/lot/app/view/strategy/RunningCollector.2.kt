package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each state to its `running` flag and forwards it downstream.
 */
private class RunningCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Unchecked cast: any value that is not a ZeroDTEOpeningPut21State throws
        // ClassCastException here, whatever T is.
        downstream.emit((value as ZeroDTEOpeningPut21State).running)
    }
}
