/*
 * Each collect call collects the upstream strings once and hands them to a new
 * TitanStringCollector that wraps the caller's collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TitanStringFlow(private val upstream: Flow<String>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TitanStringCollector(collector))
    }

}
