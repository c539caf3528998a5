/*
 * Presents an OptionOmegaState flow as a Flow<String>; each collect runs the upstream through a
 * new OptionOmegaViewBrowserStringCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OptionOmegaViewBrowserStringFlow(
    private val flow: Flow<OptionOmegaState>,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(OptionOmegaViewBrowserStringCollector(collector))
    }
}
