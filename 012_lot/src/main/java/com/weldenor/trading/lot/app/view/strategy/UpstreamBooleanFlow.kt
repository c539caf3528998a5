/*
 * Adapts a flow of any values into booleans by collecting the source through an
 * UpstreamBooleanCollector wrapping each downstream collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpstreamBooleanFlow(
    private val source: Flow<Any?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(UpstreamBooleanCollector(collector))
    }
}
