/*
 * Fetches a run of historical bid/ask ticks for one contract from TWS and returns them as a list.
 * The constructor validates the request window. Then execute reserves a request id, subscribes to
 * the shared response flow and only then writes the request. The flow is unwrapped and checked for
 * errors on that id. Matching tick batches are appended to one list until a batch is marked done.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.toTwsString
import com.weldenor.trading.ib.tws.api.TwsLocalDateTimeFormat
import com.weldenor.trading.ib.tws.api.request.ReqHistoricalTicksRequest
import com.weldenor.trading.ib.tws.api.response.HistoricalTicksBidAskResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.WhatToShow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/**
 * Get historical bid/ask ticks for a contract, starting at or ending at a given time.
 *
 * Either [startDateTime] or [endDateTime] must be set, but not both.
 * [numberOfTicks] must be between 1 and 1000.
 */
data class GetHistoricalBidAskTicksCommand(
    val contract: IContract,
    val startDateTime: Instant?,
    val endDateTime: Instant?,
    val numberOfTicks: Int = 1000,
    val useRTH: Boolean = false,
    val ignoreSize: Boolean = false,
) : TwsCommand<List<GetHistoricalBidAskTicksCommand.BidAskTick>> {
    /**
     * Constructor rules: the xor means passing both times or neither fails, while start set with
     * end null (or the reverse) passes.
     */
    init {
        require(numberOfTicks in 1..1000) { "numberOfTicks muss im Bereich 1..1000 liegen" }
        require((startDateTime != null) xor (endDateTime != null)) {
            "Exactly one of startDateTime or endDateTime must be defined."
        }
    }

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): List<BidAskTick> {
        // Reserves a fresh id from the shared state; it is the key used to pick this request's
        // replies out of the shared flow.
        val requestId = state.getAndIncrementNextValidId()
        // Accumulates ticks across several response batches, since first keeps consuming until a
        // batch reports done.
        val result = mutableListOf<BidAskTick>()

        responseFlow
            .onSubscription {
                // Both instants are converted to UTC local time and formatted with dashes;
                // whichever one is unset stays null.
                val request = ReqHistoricalTicksRequest(
                    reqId = requestId,
                    contract = contract,
                    includeExpired = false,
                    startDateTime = startDateTime?.toLocalDateTime(TimeZone.UTC)?.toTwsString(TwsLocalDateTimeFormat.WITH_DASH),
                    endDateTime = endDateTime?.toLocalDateTime(TimeZone.UTC)?.toTwsString(TwsLocalDateTimeFormat.WITH_DASH),
                    numberOfTicks = numberOfTicks,
                    whatToShow = WhatToShow.BID_ASK.twsLiteral,
                    useRTH = useRTH,
                    ignoreSize = ignoreSize
                )
                // Writing inside onSubscription means the collector is already registered before
                // TWS can answer, so no early reply is missed.
                RequestParser.writeRequest(streamToTws, request, state)
            }
            .dewrapExceptionAndThrow()
            .checkForErrorResponse(requestId, this)
            .filterIsInstance<HistoricalTicksBidAskResponse>()
            .filterByRequestId(requestId)
            .first { response ->
                response.ticks.forEach { tick ->
                    result.add(
                        BidAskTick(
                            time = Instant.fromEpochSeconds(tick.time),
                            bidPrice = tick.priceBid,
                            askPrice = tick.priceAsk,
                            bidSize = tick.sizeBid,
                            askSize = tick.sizeAsk
                        )
                    )
                }
                // Returning done stops first; batches with done false only contribute their ticks.
                // Each tick's time is read as epoch seconds.
                response.done
            }

        // If no batch carried any ticks, this is an empty list rather than an error.
        return result
    }

    /**
     * One quote snapshot per tick, with time as an Instant and prices and sizes kept as XBigNum.
     */
    data class BidAskTick(
        val time: Instant,
        val bidPrice: XBigNum,
        val askPrice: XBigNum,
        val bidSize: XBigNum,
        val askSize: XBigNum
    )
}
