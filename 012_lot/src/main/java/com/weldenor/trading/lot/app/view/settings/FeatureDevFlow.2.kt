/*
 * Presents the featureDev field of an upstream SettingsState flow as a flow of Booleans.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FeatureDevFlow (private val upstream: Flow<SettingsState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call runs a new collection of upstream, and values arrive in upstream
        // order.
        upstream.collect(FeatureDevCollector(collector))
    }

}
