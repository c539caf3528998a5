/*
 * Maps each settings state it receives to its sentryEnabled flag and passes it downstream.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.FlowCollector

class SentryEnabledCollector<T>(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a SettingsState throws ClassCastException.
        val state = value as SettingsState
        return downstream.emit(state.sentryEnabled)
    }
}
