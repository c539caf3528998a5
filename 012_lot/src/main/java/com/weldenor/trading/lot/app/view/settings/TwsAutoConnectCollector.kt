/*
 * Adapts a Boolean collector to SettingsState flows, passing on only each state's twsAutoConnect
 * value.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class TwsAutoConnectCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<SettingsState> {
  override suspend fun emit(value: SettingsState) {
    collector.emit(value.twsAutoConnect)
  }
}
