/*
 * Maps a flow of optional times to New York hint strings through AddNewYorkHintCollector.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.LocalTime

class AddNewYorkHintFlow(
    private val source: Flow<LocalTime?>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Every collect re-collects source with a fresh collector.
        source.collect(AddNewYorkHintCollector(collector))
    }
}
