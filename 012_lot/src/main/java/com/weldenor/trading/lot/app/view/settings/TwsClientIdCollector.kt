/*
 * Adapts a String collector to SettingsState flows, passing on only each state's twsClientId
 * value.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class TwsClientIdCollector(private val collector: FlowCollector<String>) : FlowCollector<SettingsState> {
  override suspend fun emit(value: SettingsState) {
    collector.emit(value.twsClientId)
  }
}
