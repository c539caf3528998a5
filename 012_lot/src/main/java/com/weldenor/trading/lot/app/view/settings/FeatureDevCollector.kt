/*
 * Forwards only the featureDev flag of each settings state to the wrapped Boolean collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class FeatureDevCollector(private val downstream: FlowCollector<Boolean>) :
  FlowCollector<SettingsState> {
  override suspend fun emit(value: SettingsState) {
    downstream.emit(value.featureDev)
  }
}
