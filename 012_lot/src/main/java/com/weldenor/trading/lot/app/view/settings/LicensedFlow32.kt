/*
 * Views a settings-state flow as Boolean flags; every collect call subscribes to upstream anew
 * through a wrapping collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LicensedFlow32(private val upstream: Flow<SettingsState>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LicensedCollector32(collector))
    }
}
