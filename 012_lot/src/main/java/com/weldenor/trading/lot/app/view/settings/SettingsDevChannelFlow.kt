/*
 * Turns a SettingsState flow into a Boolean flow of devChannel values; each collect call
 * re-collects upstream.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsDevChannelFlow(private val upstream: Flow<SettingsState>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(SettingsDevChannelCollector(collector))
  }
}
