/*
 * Narrows a configuration-state flow to its systemCurrency strings, emitting one string per
 * upstream state, repeats included.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.config.PreConfiguration
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RelayManagerEnsureStarted26Map(
    private val flow: Flow<PreConfiguration.ConfigState>,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect { collector.emit(it.systemCurrency) }
    }
}
