/*
 * Presents a settings-state flow as a flow of license key strings, collecting upstream through a
 * fresh LicenseKeyCollector on each collect call.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LicenseKeyFlow(
    private val upstream: Flow<SettingsState>
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LicenseKeyCollector(collector))
    }
}
