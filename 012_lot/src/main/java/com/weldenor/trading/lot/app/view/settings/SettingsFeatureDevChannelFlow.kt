/*
 * Adapts a SettingsState flow into a Boolean flow of featureDevChannel values; upstream runs in
 * the collector's coroutine, unbuffered.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsFeatureDevChannelFlow(private val upstream: Flow<SettingsState>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(SettingsFeatureDevChannelCollector(collector))
  }
}
