/*
 * Lazily maps TitanState values to their sources: each collect call collects upstream once,
 * through a new SourceCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SourceFlow(private val upstream: Flow<TitanState>) : Flow<TitanSource> {

    override suspend fun collect(collector: FlowCollector<TitanSource>) {
        upstream.collect(SourceCollector<TitanState>(collector))
    }

}
