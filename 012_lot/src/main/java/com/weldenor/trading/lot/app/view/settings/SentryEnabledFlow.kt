/*
 * Exposes a SettingsState flow as a Boolean flow of only sentryEnabled, one per state.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SentryEnabledFlow(private val sourceFlow: Flow<SettingsState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call collects sourceFlow again through a new wrapping collector.
        sourceFlow.collect(SentryEnabledCollector(collector))
    }
}
