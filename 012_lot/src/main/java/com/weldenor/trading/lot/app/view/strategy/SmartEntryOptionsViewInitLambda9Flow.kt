/*
 * Each call to collect starts a new collection of source and hands the caller's collector to
 * SmartEntryOptionsViewInitLambda9Collector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmartEntryOptionsViewInitLambda9Flow(private val source: Flow<*>) : Flow<List<StatusPart>> {
    override suspend fun collect(collector: FlowCollector<List<StatusPart>>) = source.collect(SmartEntryOptionsViewInitLambda9Collector(collector))
}
