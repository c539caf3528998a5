/*
 * Sends the twsDebug flag of each settings state downstream.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class TwsDebugFlowCollector<T : Any?>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Throws unless the value is a non-null SettingsState.
        val data = value as SettingsState
        downstream.emit(data.twsDebug)
    }
}
