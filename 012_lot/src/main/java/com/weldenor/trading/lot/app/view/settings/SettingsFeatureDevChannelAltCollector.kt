/*
 * Forwards the featureDevChannel flag of each incoming SettingsState to the wrapped collector,
 * like SettingsFeatureDevChannelCollector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class SettingsFeatureDevChannelAltCollector(private val collector: FlowCollector<Boolean>) :
  FlowCollector<SettingsState> {
  override suspend fun emit(value: SettingsState) {
    return collector.emit(value.featureDevChannel)
  }
}
