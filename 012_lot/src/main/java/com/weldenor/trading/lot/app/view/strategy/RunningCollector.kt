/*
 * Forwards only the running flag of each FourDTEState downstream; a null or any other value fails
 * the cast.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class RunningCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as FourDTEState).running)
    }
}
