/*
 * Turns each upstream MMSViewState into its longContractDisplay string for whoever collects this
 * flow.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LongContractDisplayFlow constructor(private val upstream: Flow<MMSViewState>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // Wraps the collector so upstream states arrive downstream as text.
        upstream.collect(LongContractDisplayFlowCollector(collector))
    }
}
