/*
 * Sends just the openingStockLicensed flag of each incoming SettingsState to the downstream
 * collector, one emit per state.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class OpeningStockLicensedCollector22(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) = downstream.emit(value.openingStockLicensed)
}
