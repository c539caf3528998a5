/*
 * Maps each incoming SettingsState to its carbonControllingLicensed flag and forwards that Boolean
 * to the downstream collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class CarbonControllingLicensedCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<SettingsState> {

    override suspend fun emit(value: SettingsState) = downstream.emit(value.carbonControllingLicensed)
}
