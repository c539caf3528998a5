/*
 * Requests a price-to-volume histogram for one contract over a time window and suspends until the
 * matching reply arrives. The request id is taken first, the request is written when the response
 * flow is subscribed, and the shared flow is then narrowed to that id's histogram reply.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.ReqHistogramDataRequest
import com.weldenor.trading.ib.tws.api.response.HistogramDataResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.TimePeriod
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

data class GetHistogramCommand(
    val contract: IContract,
    val includeExpired: Boolean? = null,
    val useRTH: Boolean,
    val timePeriod: TimePeriod
) : TwsCommand<Map<XBigNum, Int>> {
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): Map<XBigNum, Int> {
        // Each call takes a fresh id from the shared state, and that id ties both error replies
        // and the histogram reply to this request.
        val requestId = state.getAndIncrementNextValidId()

        // The request is sent only once the flow is subscribed, so the response cannot be missed.
        val onSubscription = responseFlow.onSubscription {
            // Builds the duration text as count plus a plural unit, e.g. count 3 with WEEKS gives
            // "3 weeks".
            val duration = when (timePeriod.unit) {
                TimePeriod.Unit.YEARS -> "${timePeriod.count} years"
                TimePeriod.Unit.MONTHS -> "${timePeriod.count} months"
                TimePeriod.Unit.WEEKS -> "${timePeriod.count} weeks"
                TimePeriod.Unit.DAYS -> "${timePeriod.count} days"
                TimePeriod.Unit.MINUTES -> "${timePeriod.count} minutes"
                TimePeriod.Unit.SECONDS -> "${timePeriod.count} seconds"
            }
            val histogramRequest = ReqHistogramDataRequest(requestId, contract, includeExpired, useRTH, duration)
            RequestParser.writeRequest(streamToTws, histogramRequest, state)
        }

        // Failed results are rethrown, error replies for this id are checked, and only histogram
        // replies with this id pass; first() returns the earliest and stops collecting.
        return (onSubscription.dewrapExceptionAndThrow()
            .checkForErrorResponse(requestId, this)
            .filterIsInstance<HistogramDataResponse>()
            .filterByRequestId(requestId)
            .first() as HistogramDataResponse).histogram
    }
}
