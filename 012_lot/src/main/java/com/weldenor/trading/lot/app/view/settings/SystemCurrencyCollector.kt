package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

/**
 * Extracts only [SettingsState.systemCurrency].
 *
 * The downstream collector receives only this value.
 */
class SystemCurrencyCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<SettingsState> {

    /**
     * Suspends until the downstream accepts the value, so a slow consumer holds back the upstream.
     */
    override suspend fun emit(value: SettingsState) {
        downstream.emit(value.systemCurrency)
    }
}
