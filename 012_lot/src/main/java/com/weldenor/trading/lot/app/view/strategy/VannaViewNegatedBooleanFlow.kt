/*
 * Turns a Boolean flow into its inverse: each collect subscribes to the source and routes every
 * value through the negating collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class VannaViewNegatedBooleanFlow( private val source : Flow<Boolean> ) : Flow<Boolean> {
    override suspend fun collect( collector : FlowCollector<Boolean> ) {
        source.collect( VannaViewNegatedBooleanFlowCollector( collector ) )
    }
}
