/*
 * Maps each incoming SettingsState to its flexQueryId and passes that string straight to the
 * downstream collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class FlexQueryIdCollector<T>(private val downstream: FlowCollector<String>) : FlowCollector<SettingsState> {

    override suspend fun emit(value: SettingsState) = downstream.emit(value.flexQueryId)
}
