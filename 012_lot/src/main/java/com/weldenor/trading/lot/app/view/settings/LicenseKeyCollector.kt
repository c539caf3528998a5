/*
 * Forwards the licenseKey string of every settings state it receives to the wrapped string
 * collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class LicenseKeyCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        collector.emit(value.licenseKey)
    }
}
