/*
 * Exposes just the devChannel flag of each upstream SettingsState as a Boolean flow.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DevChannelFlow(
    private val upstream: Flow<SettingsState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Repeated flags are emitted again, not filtered.
        upstream.collect { collector.emit(it.devChannel) }
    }
}
