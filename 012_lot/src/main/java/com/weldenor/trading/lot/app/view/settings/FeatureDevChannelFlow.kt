/*
 * Narrows a SettingsState flow to its featureDevChannel flag, and each collect call collects
 * upstream anew through FeatureDevChannelCollector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FeatureDevChannelFlow(
    private val upstream: Flow<SettingsState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(FeatureDevChannelCollector(collector))
}
