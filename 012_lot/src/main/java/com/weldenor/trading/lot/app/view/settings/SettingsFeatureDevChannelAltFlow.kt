/*
 * Turns a SettingsState flow into a Boolean flow of featureDevChannel values via
 * SettingsFeatureDevChannelAltCollector, collecting upstream afresh each time.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsFeatureDevChannelAltFlow(private val upstream: Flow<SettingsState>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(SettingsFeatureDevChannelAltCollector(collector))
  }
}
