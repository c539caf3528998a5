/*
 * Turns each incoming view state into its negated canStartTrade flag and passes it to a downstream
 * Boolean collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class CanNotStartCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values must be VannaViewState at runtime, or this cast throws ClassCastException despite
        // the generic T.
        collector.emit(!(value as VannaViewState).canStartTrade)
    }
}
