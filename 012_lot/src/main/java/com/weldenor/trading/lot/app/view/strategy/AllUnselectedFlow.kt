/*
 * Builds a lazy boolean flow from a TitanState flow: each collect subscribes to the source through
 * AllUnselectedEmitter, which maps every state to its all-unselected flag.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AllUnselectedFlow(
    private val source: Flow<TitanState>
) : Flow<Boolean> {

    override suspend fun collect(
        collector: FlowCollector<Boolean>
    ) {

        // Each call starts its own collection of source, and collectors share no state.
        source.collect(
            AllUnselectedEmitter(collector)
        )
    }
}
