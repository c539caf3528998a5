/*
 * Wraps a flow of historical bars and passes on only the bars whose timestamp, read in the New
 * York time zone, is at or after fromTwsAdjusted. Bars are checked one by one and keep their
 * order.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.ib.tws.api.command.SubscribeHistoricalBarsCommand.HistoricalBar
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FilterFromFlow(
    private val source: Flow<HistoricalBar>,
    private val fromTwsAdjusted: Instant,
) : Flow<HistoricalBar> {
    override suspend fun collect(collector: FlowCollector<HistoricalBar>) {
        source
            .collect { value ->
                if (
                    value.bar.getTimestamp(newYorkTimezone)
                        >= fromTwsAdjusted
                ) {
                    // The comparison is inclusive, so a bar stamped exactly at fromTwsAdjusted is
                    // emitted.
                    collector.emit(value)
                }
            }
    }
}
