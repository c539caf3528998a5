/*
 * Maps a SettingsState flow to a boolean flow; every collect runs the source through
 * FeatureDevAltCollector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FeatureDevFlowAlt(private val source: Flow<SettingsState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(FeatureDevAltCollector(collector))
    }
}
