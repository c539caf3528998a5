/*
 * Fetches historical trade ticks for one contract from TWS and returns them as a list. execute
 * takes a new request id from the shared communication state. It sends the request once it is
 * subscribed to the shared response flow. It then keeps only errors and tick batches for that id,
 * adding each batch until one reports done.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsLocalDateTimeFormat
import com.weldenor.trading.ib.tws.api.request.ReqHistoricalTicksRequest
import com.weldenor.trading.ib.tws.api.response.HistoricalTicksLastResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toTwsString
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.WhatToShow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

/** Liefert historische echte Trade-Ticks (reqHistoricalTicks mit whatToShow=TRADES). */
data class GetHistoricalTradeTicksCommand(
    val contract: IContract,
    /** UTC-Zeitpunkt von. Genau eines aus start/end MUSS gesetzt sein. */
    val startDateTime: Instant?,
    /** UTC-Zeitpunkt bis. */
    val endDateTime: Instant?,
    val numberOfTicks: Int = 1000,
    val useRTH: Boolean = false,
) : TwsCommand<List<GetHistoricalTradeTicksCommand.TradeTick>> {

    /**
     * One trade as read from a response tick; exchange may be null.
     */
    data class TradeTick(val time: Instant, val price: XBigNum, val size: XBigNum, val exchange: String?)

    init {
        /**
         * Checked when the object is built, so a value of 0 or 1001 throws
         * IllegalArgumentException before any request is sent.
         */
        require(numberOfTicks in 1..1000) { "numberOfTicks muss im Bereich 1..1000 liegen" }
        /**
         * The xor rejects both bounds null and both bounds set; only one open-ended bound is
         * allowed.
         */
        require((startDateTime != null) xor (endDateTime != null)) {
            "Exactly one of startDateTime or endDateTime must be defined."
        }
    }

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState,
    ): List<TradeTick> {
        // The id is reserved here and used both in the request and to pick this command's
        // responses out of the shared flow.
        val requestId = state.getAndIncrementNextValidId()
        val result = mutableListOf<TradeTick>()

        // Writing inside onSubscription sends the request only once this collector is listening.
        responseFlow.onSubscription {
            // Instants are shown as UTC wall-clock time in TWS format; the unset bound stays null.
            val startFormatted = startDateTime?.toLocalDateTime(TimeZone.UTC)?.toTwsString(TwsLocalDateTimeFormat.WITH_DASH)
            val endFormatted = endDateTime?.toLocalDateTime(TimeZone.UTC)?.toTwsString(TwsLocalDateTimeFormat.WITH_DASH)

            RequestParser.writeRequest(
                streamToTws,
                ReqHistoricalTicksRequest(
                    requestId,
                    contract,
                    false,
                    startFormatted,
                    endFormatted,
                    numberOfTicks,
                    WhatToShow.TRADES.twsLiteral,
                    useRTH,
                    false,
                ),
                state,
            )
        }
            .dewrapExceptionAndThrow()
            .checkForErrorResponse(requestId, this)
            .filterIsInstance<HistoricalTicksLastResponse>()
            .filterByRequestId(requestId)
            .first { response ->
                response.ticks.forEach { tick ->
                    result.add(
                        TradeTick(
                            time = tick.instant,
                            price = tick.price,
                            size = tick.size,
                            exchange = tick.exchange,
                        )
                    )
                }
                // first stops collecting at the first batch reporting done. Batches of 600 (not
                // done) and 400 (done) yield 1000 ticks.
                response.done
            }

        return result
    }
}
