/*
 * Forwards each received settings state to the wrapped Boolean collector as its
 * carbonControllingLicensed flag, one emission per state.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class CarbonLicensedSecondCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        collector.emit(value.carbonControllingLicensed)
    }
}
