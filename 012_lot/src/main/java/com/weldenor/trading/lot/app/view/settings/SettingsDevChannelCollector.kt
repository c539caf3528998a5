/*
 * Forwards only the devChannel flag of each incoming SettingsState to the wrapped Boolean
 * collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class SettingsDevChannelCollector(private val collector: FlowCollector<Boolean>) :
  FlowCollector<SettingsState> {
  override suspend fun emit(value: SettingsState) {
    return collector.emit(value.devChannel)
  }
}
