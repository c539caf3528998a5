/*
 * Turns an OptionOmegaState flow into a Flow<Boolean> of headless values; each collect wraps the
 * downstream in a new OptionOmegaViewHeadlessCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OptionOmegaViewHeadlessFlow(
    private val flow: Flow<OptionOmegaState>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(OptionOmegaViewHeadlessCollector(collector))
    }
}
