/*
 * Forwards the featureDevChannel flag of each incoming SettingsState to the wrapped collector,
 * suspending until downstream returns.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class SettingsFeatureDevChannelCollector(private val collector: FlowCollector<Boolean>) :
  FlowCollector<SettingsState> {
  override suspend fun emit(value: SettingsState) {
    return collector.emit(value.featureDevChannel)
  }
}
