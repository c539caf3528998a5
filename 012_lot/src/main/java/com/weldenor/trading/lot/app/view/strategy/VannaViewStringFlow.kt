/*
 * Adapts a source flow of any element type into a String? flow by collecting it through
 * VannaViewStringFlowCollector wrapping the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VannaViewStringFlow( private val source : Flow<*> ) : Flow<String?> {
    override suspend fun collect( collector : FlowCollector<String?> ) {
        source.collect( VannaViewStringFlowCollector( collector ) )
    }
}
