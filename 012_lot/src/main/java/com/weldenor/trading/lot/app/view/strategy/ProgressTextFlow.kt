/*
 * Projects an OptionOmegaState flow onto its progressText strings. Each collect call collects
 * upstream again, through a new ProgressTextCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProgressTextFlow(private val upstream: Flow<OptionOmegaState>) : Flow<String> {
    public override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ProgressTextCollector(collector))
    }
}
