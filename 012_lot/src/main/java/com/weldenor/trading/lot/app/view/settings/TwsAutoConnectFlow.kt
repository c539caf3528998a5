/*
 * Narrows a SettingsState flow to its twsAutoConnect flag, collecting the source anew for each
 * collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TwsAutoConnectFlow(private val source: Flow<SettingsState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Equal consecutive flags are re-emitted, since nothing filters duplicates.
        source.collect { collector.emit(it.twsAutoConnect) }
    }
}
