/*
 * Turns an OptionOmegaState flow into a Flow<String> of dslText values; each collect wraps the
 * downstream in a new OptionOmegaViewDslTextCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OptionOmegaViewDslTextFlow(
    private val flow: Flow<OptionOmegaState>,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(OptionOmegaViewDslTextCollector(collector))
    }
}
