package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits whether streaming is licensed, taken from each settings state.
 */
class LicensedFlow34(private val upstream: Flow<SettingsState>) : Flow<Boolean> {
    /**
     * Collection suspends until upstream completes; upstream exceptions propagate to the caller
     * unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LicensedCollector34(collector))
    }
}
