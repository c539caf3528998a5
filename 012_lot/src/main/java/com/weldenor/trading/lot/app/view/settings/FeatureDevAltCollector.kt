/*
 * Forwards each incoming SettingsState's featureDev flag, and nothing else, to the wrapped boolean
 * collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class FeatureDevAltCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        downstream.emit(value.featureDev)
    }
}
