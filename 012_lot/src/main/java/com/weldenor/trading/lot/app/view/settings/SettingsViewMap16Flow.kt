/*
 * Wraps a SettingsState flow so collectors receive its carbonControllingLicensed flag as Booleans,
 * lazily on collect.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsViewMap16Flow(
    private val flow: Flow<SettingsState>,
) : Flow<Boolean> {

    /**
     * Every collection restarts the upstream collect through a new SettingsViewMap16Collector, and
     * its exceptions propagate unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        return flow.collect(
            SettingsViewMap16Collector(collector),
        )
    }
}
