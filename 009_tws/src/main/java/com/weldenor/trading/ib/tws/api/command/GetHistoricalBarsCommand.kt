/*
 * Requests historical bars for one contract from TWS and waits for the matching reply.
 * Constructing the command validates its parameters. execute allocates a request id from the
 * shared communication state and sends the request only once the response flow is subscribed. It
 * then takes the first historical-data response carrying that id, after passing the flow through
 * checkForErrorResponse for the same id. The response's start and end timestamps and its bars are
 * converted into a Result.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsLocalDateTimeFormat
import com.weldenor.trading.ib.tws.api.fromTwsToInstant
import com.weldenor.trading.ib.tws.api.request.ReqHistoricalDataRequest
import com.weldenor.trading.ib.tws.api.response.HistoricalDataResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toTwsString
import com.weldenor.trading.ib.tws.api.type.Bar
import com.weldenor.trading.ib.tws.api.type.BarSize
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.TimePeriod
import com.weldenor.trading.ib.tws.api.type.WhatToShow

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import kotlin.time.Instant

data class GetHistoricalBarsCommand(
    val contract: IContract,
    /**
     * Specifies if expired contracts should be considered for the request of historical bars.
     */
    val includeExpired: Boolean? = null,

    /**
     * Instant of the last data point in the result.
     * Pass null for "now".
     */
    val endDateTime: Instant? = null,

    /**
     * The length of each bar.
     */
    val barSize: BarSize,

    /**
     * The period of time to go back from the endTimestamp.
     */
    val duration: TimePeriod? = null,

    /**
     * Regular Trading Hours only. If set, only data within the "regular" trading hours for the asset will be returned.
     */
    val useRegularTradingHours: Boolean = false,

    /**
     * The requested data.
     */
    val whatToShow: WhatToShow
) : TwsCommand<GetHistoricalBarsCommand.Result> {

    init {
        // require throws IllegalArgumentException at construction, so a command with SCHEDULE can
        // never reach execute.
        require(whatToShow != WhatToShow.SCHEDULE) {
            "Bitte für Börsenöffnungszeiten HistoricalScheduleCommand verwenden."
        }
        // Combining a non-null endDateTime with ADJUSTED_LAST is rejected. Either one alone is
        // accepted.
        require(!(endDateTime != null && whatToShow == WhatToShow.ADJUSTED_LAST)) {
            "End date not supported with adjusted last"
        }
    }

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<kotlin.Result<TwsResponse>>,
        state: TwsCommunicationState
    ): Result {

        // The same id is written into the request and used below to filter both error and data
        // responses, so replies to other requests are ignored.
        val requestId = state.getAndIncrementNextValidId()

        val response = responseFlow
            .onSubscription {
                // endDateTime is rendered as a UTC local date-time string. A null value stays
                // null, meaning "now". The useRegularTradingHours flag becomes 1 or 0 for rthOnly.
                val request =
                    ReqHistoricalDataRequest(
                        requestId = requestId,
                        contract = contract,
                        includeExpired = includeExpired,
                        endDateTime = endDateTime?.toLocalDateTime(TimeZone.UTC)?.toTwsString(TwsLocalDateTimeFormat.WITH_DASH),
                        barSize = barSize,
                        duration = duration?.toTwsString(),
                        rthOnly = if (useRegularTradingHours) 1 else 0,
                        whatToShow = whatToShow.twsLiteral,
                        formatDate = 1,
                        keepUpToDate = false,
                        chartOptions = null
                    )
                // Writing inside onSubscription guarantees the collector is already listening when
                // the request goes out, so a fast reply is not lost.
                RequestParser.writeRequest(streamToTws, request, state)
            }
            .dewrapExceptionAndThrow()
            .checkForErrorResponse(requestId, this)
            .filterIsInstance<HistoricalDataResponse>()
            .filterByRequestId(requestId)
            .first()

        // The !! throws NullPointerException if the response lacks a start or end timestamp.
        val begin = response.startTimestamp!!.fromTwsToInstant()
        val endTimestamp = response.endTimestamp!!.fromTwsToInstant()

        // Bar takes open, close, high, low in that order, which differs from the usual OHLC order.
        val bars =
            response.bars.map { Bar(it.timestamp, it.open, it.close, it.high, it.low, it.wap, it.volume) }

        return Result(begin, endTimestamp, bars)
    }

    /**
     * begin and endTimestamp come from the response, not from the requested endDateTime and
     * duration.
     */
    data class Result(
        val begin: Instant,
        val endTimestamp: Instant,
        val bars: List<Bar>

    )
}
