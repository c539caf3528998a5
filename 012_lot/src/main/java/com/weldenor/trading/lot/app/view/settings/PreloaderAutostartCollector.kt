/*
 * Maps each settings state it receives to its preloaderAutostart string and passes it downstream.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class PreloaderAutostartCollector<T>(private val downstream: FlowCollector<String>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a SettingsState throws ClassCastException.
        val state = value as SettingsState
        return downstream.emit(state.preloaderAutostart)
    }
}
