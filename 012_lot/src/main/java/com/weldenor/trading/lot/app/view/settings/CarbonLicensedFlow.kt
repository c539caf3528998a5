/*
 * Maps a settings-state flow to its carbonControllingLicensed flags by wrapping every downstream
 * collector in a new CarbonLicensedCollector on each collect call.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CarbonLicensedFlow(
    private val upstream: Flow<SettingsState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(CarbonLicensedCollector(collector))
    }
}
