/*
 * Narrows each incoming settings state to its licensed flag before handing it downstream.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class LicensedCollector32(private val downstream: FlowCollector<Boolean>) : FlowCollector<SettingsState> {
    override suspend fun emit(value: SettingsState) {
        downstream.emit(value.streamingLicensed)
    }
}
