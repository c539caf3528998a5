/*
 * Turns an OptionOmegaState flow into a Flow<Browser?>: each collect runs the upstream through a
 * new OptionOmegaViewBrowserCollector, emitting one value per state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.trading.optionomega.driver.Browser
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OptionOmegaViewBrowserFlow(
    private val flow: Flow<OptionOmegaState>,
) : Flow<Browser?> {

    override suspend fun collect(collector: FlowCollector<Browser?>) {
        flow.collect(OptionOmegaViewBrowserCollector(collector))
    }
}
