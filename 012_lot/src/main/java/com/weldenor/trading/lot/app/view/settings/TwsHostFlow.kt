/*
 * Presents the twsHost field of an upstream SettingsState flow as a flow of Strings.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TwsHostFlow(private val upstream: Flow<SettingsState>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call runs upstream again, passing each state through.
        upstream.collect(TwsHostCollector(collector))
    }
}
