/*
 * Adapts a Boolean collector to accept settings states, passing on only each state's
 * carbonControllingLicensed flag.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class CarbonLicensedCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        collector.emit(value.carbonControllingLicensed)
    }
}
