/*
 * Forwards only the uwApiToken string from each received SettingsState to the downstream
 * collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class UwApiTokenCollector23(
    private val downstream: FlowCollector<String>,
) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) = downstream.emit(value.uwApiToken)
}
