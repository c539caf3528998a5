/*
 * Turns a SettingsState flow into a Flow<Boolean> of openingStockLicensed values, built lazily per
 * collector.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OpeningStockLicensedFlow23(
    private val source: Flow<SettingsState>,
) : Flow<Boolean> {
    /**
     * The source starts only when this collect runs and emits through
     * OpeningStockLicensedCollector23.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>): Unit = source.collect(OpeningStockLicensedCollector23(collector))
}
