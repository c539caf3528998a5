/*
 * Exposes just the featureDevChannel flag of each upstream SettingsState as a Boolean flow.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FeatureDevChannelFlow(
    private val upstream: Flow<SettingsState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts its own upstream collection.
        upstream.collect { collector.emit(it.featureDevChannel) }
    }
}
