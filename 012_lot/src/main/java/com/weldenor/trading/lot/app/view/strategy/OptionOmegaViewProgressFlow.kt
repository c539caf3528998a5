/*
 * Turns an OptionOmegaState flow into "Ausgeführt done/total" progress text, counting completed or
 * errored results, through a new OptionOmegaViewProgressCollector per collect.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OptionOmegaViewProgressFlow(
    private val flow: Flow<OptionOmegaState>,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(OptionOmegaViewProgressCollector(collector))
    }
}
