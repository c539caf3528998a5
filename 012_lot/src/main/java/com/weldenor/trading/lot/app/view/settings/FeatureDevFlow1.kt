/*
 * Wraps a SettingsState flow so that collecting it yields only each state's featureDev flag.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FeatureDevFlow1(private val source: Flow<SettingsState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call runs source.collect with a new collector wrapping the caller's.
        source.collect(FeatureDevCollector1(collector))
    }
}
