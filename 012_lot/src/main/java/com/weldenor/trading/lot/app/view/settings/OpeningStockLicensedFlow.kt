/*
 * Exposes openingStockLicensed as a Boolean flow derived from a SettingsState flow.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OpeningStockLicensedFlow(private val upstream: Flow<SettingsState>) : Flow<Boolean> {

    /**
     * Suspends until the upstream finishes; each upstream state yields exactly one Boolean
     * downstream.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(OpeningStockLicensedCollector<SettingsState>(collector))
}
