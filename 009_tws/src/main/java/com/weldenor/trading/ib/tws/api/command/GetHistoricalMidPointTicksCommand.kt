package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsLocalDateTimeFormat
import com.weldenor.trading.ib.tws.api.request.ReqHistoricalTicksRequest
import com.weldenor.trading.ib.tws.api.response.HistoricalTicksResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toTwsString
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.WhatToShow

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlin.time.Instant

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Requests historical midpoint ticks and returns all received ticks as a list.
 * The command waits until **done** is true.
 *
 * **Tick size is discarded**: only time and price are exposed in the result;
 * any non-zero size is logged as an error but otherwise ignored.
 *
 * @param startDateTime optional UTC start; mutually exclusive with [endDateTime]
 * @param endDateTime optional UTC end; mutually exclusive with [startDateTime]
 * @param numberOfTicks maximum number of ticks to return; must be in range [1, 1000]
 * @param useRTH if true, returns only data within regular trading hours; defaults to false
 */
data class GetHistoricalMidPointTicksCommand(
    val contract: IContract,
    val startDateTime: Instant?,
    val endDateTime: Instant?,
    val numberOfTicks: Int = 1000,
    val useRTH: Boolean = false,
) : TwsCommand<List<GetHistoricalMidPointTicksCommand.MidPointTick>> {
    init {
        // The range 1..1000 matches the constructor default, so a command built without
        // numberOfTicks always passes this check.
        require(numberOfTicks in 1..1000) { "numberOfTicks muss im Bereich 1..1000 liegen" }
        // Only one time bound may be set: either a start to read forward from, or an end to read
        // back from, never both and never neither.
        require((startDateTime != null) xor (endDateTime != null)) { "Exactly one of startDateTime or endDateTime must be defined." }
    }

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState,
    ): List<MidPointTick> {
        // A fresh request id ties the response filtering below to this request only; other
        // commands sharing the flow are ignored.
        val reqId = state.getAndIncrementNextValidId()
        val ticks: MutableList<MidPointTick> = ArrayList()
        // The request is written inside onSubscription so the collector is already subscribed to
        // the shared flow before TWS can answer; writing first could lose responses that arrive
        // early.
        responseFlow
            .onSubscription {
                // Date bounds are sent to TWS as UTC local date-times
                val startDateTimeString: String? =
                    startDateTime?.toLocalDateTime(TimeZone.UTC)?.toTwsString(TwsLocalDateTimeFormat.WITH_DASH)
                val endDateTimeString: String? =
                    endDateTime?.toLocalDateTime(TimeZone.UTC)?.toTwsString(TwsLocalDateTimeFormat.WITH_DASH)

                val req = ReqHistoricalTicksRequest(
                    reqId = reqId,
                    contract = contract,
                    ignoreSize = false,
                    startDateTime = startDateTimeString,
                    endDateTime = endDateTimeString,
                    numberOfTicks = numberOfTicks,
                    whatToShow = WhatToShow.MIDPOINT.twsLiteral,
                    useRTH = useRTH,
                    miscOptions = false,
                )
                RequestParser.writeRequest(streamToTws, req, state)
            }.dewrapExceptionAndThrow()
            .checkForErrorResponse(reqId, this)
            .filterIsInstance<HistoricalTicksResponse>()
            .filterByRequestId(reqId)
            .first { response ->
                response.ticks.forEach { tick ->
                    if (tick.size != XBigNum.ZERO) {
                        // Such a tick is still added with its time and price; only its size is
                        // dropped.
                        logger.error { "Tick with non-zero size: $tick" }
                    }
                    ticks.add(MidPointTick(tick.instant, tick.price))
                }

                // Returning done as the predicate makes first() collect every partial response
                // until the final batch arrives; ticks from all batches are gathered before the
                // method returns.
                response.done
            }
        return ticks
    }

    companion object {
        private val logger = KotlinLogging.logger {}
    }

    data class MidPointTick(
        val time: Instant,
        val price: XBigNum,
    )
}
