/*
 * Turns a stream of optional markets into a Boolean stream that is true whenever the market is
 * null or its healthy flag is not true.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.desk.Market
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MagicMahomesViewHealthyFlow(
    private val upstream: Flow<Market?>,
) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a new upstream collection with a fresh wrapping collector.
        upstream.collect(
            collector = MagicMahomesViewHealthyCollector(
                downstream = collector,
            ),
        )
    }
}
