/*
 * Collects a Boolean flow and calls the pane's checkPreConditions for each true value, while false
 * values are ignored.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class PreConditionsCollector(private val pane: ZeroDTEDaily1415Pane) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            pane.checkPreConditions()
        }
    }
}
