/*
 * Forwards only the featureDev flag of each upstream settings value to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class FeatureDevCollector3<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Any value that is not a SettingsState fails here with ClassCastException.
        with(value as SettingsState) {
            downstream.emit(this.featureDev)
        }
    }
}
