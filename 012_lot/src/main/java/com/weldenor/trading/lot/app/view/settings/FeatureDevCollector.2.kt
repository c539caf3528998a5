/*
 * Adapts a Boolean collector so it can receive SettingsState values and forward only featureDev.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class FeatureDevCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        // Passes each state straight through, so repeated equal values are not filtered.
        downstream.emit(value.featureDev)
    }

}
