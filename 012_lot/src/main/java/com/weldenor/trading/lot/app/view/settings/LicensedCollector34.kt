/*
 * Same mapping as the other licensed collector: each settings state yields its licensed flag
 * downstream.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class LicensedCollector34(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        downstream.emit(value.streamingLicensed)
    }
}
