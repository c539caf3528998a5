/*
 * Exposes carbonControllingLicensed as a Boolean flow derived from a SettingsState flow.
 */
package com.weldenor.trading.lot.app.view.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CarbonControllingLicensedFlow(private val upstream: Flow<SettingsState>) : Flow<Boolean> {

    /**
     * Each collect runs the upstream anew, emitting one value per state, with repeats passed on
     * unfiltered.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(CarbonControllingLicensedCollector<SettingsState>(collector))
}
