/*
 * Turns a settings-state flow into a flow of carbonControllingLicensed flags; each collect call
 * collects upstream again through a new CarbonLicensedSecondCollector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CarbonLicensedSecondFlow(
    private val upstream: Flow<SettingsState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(CarbonLicensedSecondCollector(collector))
    }
}
