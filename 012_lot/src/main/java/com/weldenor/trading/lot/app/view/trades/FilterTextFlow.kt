/*
 * Wraps a nullable text flow so collectors always receive a non-null string, with null becoming
 * empty.
 */
package com.weldenor.trading.lot.app.view.trades

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilterTextFlow(private val source: Flow<String?>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(FilterTextCollector(collector))
    }
}
