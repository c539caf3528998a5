/*
 * Turns a SettingsState flow into a flow of flexQueryId strings by collecting the upstream through
 * a FlexQueryIdCollector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FlexQueryIdFlow(private val upstream: Flow<SettingsState>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) =
        upstream.collect(FlexQueryIdCollector<SettingsState>(collector))
}
