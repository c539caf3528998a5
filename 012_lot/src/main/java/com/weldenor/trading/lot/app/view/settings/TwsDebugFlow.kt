/*
 * Turns a stream of settings states into a stream of their twsDebug flags, one per emission.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TwsDebugFlow(
    private val source: Flow<SettingsState>
) : Flow<Boolean>{
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each call subscribes to the source again.
        source.collect(TwsDebugFlowCollector(collector))
    }

}
