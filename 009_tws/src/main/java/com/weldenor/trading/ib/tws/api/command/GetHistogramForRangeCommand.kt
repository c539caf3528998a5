/*
 * Builds a histogram for a time range from two histogram requests for the same contract, expired
 * flag and trading-hours setting, one taken at rangeFrom and one at rangeTo. Execution runs both
 * requests, takes the difference of the two maps and keeps only entries whose count is not zero.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.TimePeriod
import kotlinx.coroutines.flow.SharedFlow

class GetHistogramForRangeCommand(
    val contract: IContract,
    val includeExpired: Boolean? = null,
    val useRTH: Boolean,
    val rangeFrom: TimePeriod,
    val rangeTo: TimePeriod,
) : TwsCommand<Map<XBigNum, Int>> {
    // histogram for the start of the range
    val a = GetHistogramCommand(
        contract,
        includeExpired,
        useRTH,
        rangeFrom
    )
    // histogram for the end of the range
    val b = GetHistogramCommand(
        contract,
        includeExpired,
        useRTH,
        rangeTo
    )

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): Map<XBigNum, Int> {
        // The two requests run one after the other, not concurrently, so the second starts only
        // after the first returns. Both share the same stream, response flow and state.
        val histogramOfFrom = a.execute(streamToTws, responseFlow, state)
        val histogramOfTo = b.execute(streamToTws, responseFlow, state)
        val result = histogramOfFrom - histogramOfTo
        // Entries left at 0 by the difference are dropped, so the result never contains a zero
        // count.
        return result.filter { it.value != 0 }
    }
}
