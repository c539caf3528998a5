/*
 * Narrows a SettingsState flow to its systemCurrency strings.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SystemCurrencyFlow(
    private val upstream: Flow<SettingsState>
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call starts its own upstream collection through a new wrapper.
        upstream.collect(SystemCurrencyCollector(collector))
    }
}
