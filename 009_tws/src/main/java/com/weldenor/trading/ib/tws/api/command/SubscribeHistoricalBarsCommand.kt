/*
 * Requests historical bars for a contract from TWS and exposes them as a cold flow of
 * HistoricalBar values. Collecting the returned flow subscribes to the shared response flow,
 * writes the request once that subscription exists, keeps only responses for this request id and
 * pairs each bar with the range timestamps of the initial response. Without keepUpToDate the flow
 * ends after the first batch. With it, update events keep arriving, and a cancel request is
 * written when collection ends for a reason that is not the end of the stream from TWS.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelHistoricalDataRequest
import com.weldenor.trading.ib.tws.api.request.ReqHistoricalDataRequest
import com.weldenor.trading.ib.tws.api.response.HistoricalDataResponse
import com.weldenor.trading.ib.tws.api.response.HistoricalDataUpdateResponse
import com.weldenor.trading.ib.tws.api.response.HistoricalScheduleResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.Bar
import com.weldenor.trading.ib.tws.api.type.BarSize
import com.weldenor.trading.ib.tws.api.type.IContract
import com.weldenor.trading.ib.tws.api.type.TimePeriod
import com.weldenor.trading.ib.tws.api.type.WhatToShow

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription

/**
 * Holds the request parameters; the nullable ones are passed unchanged to
 * ReqHistoricalDataRequest, and construction fails for the combinations rejected in init.
 */
data class SubscribeHistoricalBarsCommand(
    val contract: IContract,
    val includeExpired: Boolean? = null,
    val endDateTime: String? = null,
    val barSizeSetting: BarSize,
    val duration: TimePeriod? = null,
    val useRegularTradingHours: Boolean = false,
    val whatToShow: WhatToShow,
    val formatDate: Int? = null,
    val keepUpToDate: Boolean = false,
    val chartOptions: String? = null,
): TwsCommand<Flow<SubscribeHistoricalBarsCommand.HistoricalBar>> {
    /**
     * One emitted bar plus the start and end timestamps of the initial historical data response;
     * barCount is null for bars from that initial batch and set only for live updates.
     */
    data class HistoricalBar(
        val startTimestamp: String,
        val endTimestamp: String,
        val barCount: Int?,
        val bar: Bar,
    )

    /**
     * Rejects schedule data, and an end date combined with either live updates or adjusted last
     * values, with IllegalArgumentException. For example, keepUpToDate = true with a non-null
     * endDateTime fails at construction, before any request id is taken.
     */
    init {
        if (whatToShow == WhatToShow.SCHEDULE) {
            throw IllegalArgumentException("Bitte für Börsenöffnungszeiten HistoricalScheduleCommand verwenden.")
        }

        if (endDateTime != null && keepUpToDate) {
            throw IllegalArgumentException("Enddatum wird für Live-Updates nicht unterstützt")
        }

        if (endDateTime != null && whatToShow == WhatToShow.ADJUSTED_LAST) {
            throw IllegalArgumentException("End date not supported with adjusted last")
        }
    }

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): Flow<HistoricalBar> {
        // The id is taken when execute is called, not when the flow is collected, and tags both
        // the request and the optional cancel request.
        val requestId = state.getAndIncrementNextValidId()
        // Shared between the onSubscription and onCompletion lambdas, so a cancel is only written
        // after the request itself was written.
        var subscribed = false
        // Set by the first HistoricalDataResponse and reused for every later update bar; if an
        // update arrives first, requireNotNull throws.
        var startTimestamp: String? = null
        var endTimestamp: String? = null


        // Pack the historical data request into a Tws request and submit it
        val histDataAndUpdateFlow = responseFlow
            .onSubscription {
                // Runs after the collector is registered on the shared flow, so responses to this
                // request cannot be emitted before anyone listens.
                val reqHistoricalDataRequest = ReqHistoricalDataRequest(
                    requestId = requestId,
                    contract = contract,
                    includeExpired = includeExpired,
                    endDateTime = endDateTime,
                    barSize = barSizeSetting,
                    duration = duration?.toTwsString(),
                    rthOnly = if (useRegularTradingHours) 1 else 0,
                    whatToShow = whatToShow.twsLiteral,
                    formatDate = formatDate,
                    keepUpToDate = keepUpToDate,
                    chartOptions = chartOptions,
                )

                RequestParser.writeRequest(
                    stream = streamToTws,
                    request = reqHistoricalDataRequest,
                    state = state,
                )

                subscribed = true
            }
            .dewrapExceptionAndThrow()// Unwrap exceptions and throw them
            .checkForErrorResponse(requestId, request = this)
            .onCompletion { cause ->
                // Use case: listen for ongoing updates -> terminate -> cancel historical data request
                if (keepUpToDate && subscribed && !endedByTws(cause, requestId)) {
                    unsubscribeQuietly {
                        RequestParser.writeRequest(
                            stream = streamToTws,
                            request = CancelHistoricalDataRequest(tickerId = requestId),
                            state = state,
                        )
                    }
                }
            }
            .filter {
                // Keeps only data, update and schedule events carrying this request id; responses
                // to other requests on the shared flow are dropped here.
                it is HistoricalDataResponse && it.requestId == requestId ||
                it is HistoricalDataUpdateResponse && it.requestId == requestId ||
                it is HistoricalScheduleResponse && it.requestId == requestId
            }

        // Local CancellationException subtype used only to stop collection after the one-shot
        // batch; the catch below swallows it so the returned flow completes normally.
        class AbortFlowException : CancellationException()

        // Nothing is sent to TWS until this flow is collected, and each collection subscribes
        // again and writes the request again with the same id.
        return flow {
            try {
                histDataAndUpdateFlow.collect { event ->
                    when (event) {
                        is HistoricalDataResponse -> {
                            startTimestamp = event.startTimestamp
                            endTimestamp = event.endTimestamp
                            // Every bar in the batch is emitted before the one-shot check below,
                            // so a request without live updates yields exactly the initial batch.
                            event.bars.forEach { bar ->
                                // Build historical bar from prior identifying information and the bar data
                                emit(
                                    HistoricalBar(
                                        startTimestamp = requireNotNull(startTimestamp),
                                        endTimestamp = requireNotNull(endTimestamp),
                                        barCount = null,
                                        bar = Bar(
                                            date = bar.timestamp,
                                            open = bar.open,
                                            close = bar.close,
                                            high = bar.high,
                                            low = bar.low,
                                            wap = bar.wap,
                                            volume = bar.volume,
                                        ),
                                    )
                                )
                            }

                            // Throwing here ends the upstream collection; because keepUpToDate is
                            // false, onCompletion writes no cancel request.
                            if (!keepUpToDate) throw AbortFlowException()
                        }
                        is HistoricalDataUpdateResponse -> {
                            // Live updates reuse the initial range timestamps and carry the
                            // barCount from TWS. A null date ends the flow with a
                            // NullPointerException, and any event type other than these two throws
                            // IllegalArgumentException.
                            emit(
                                HistoricalBar(
                                    startTimestamp = requireNotNull(startTimestamp),
                                    endTimestamp = requireNotNull(endTimestamp),
                                    barCount = event.barCount,
                                    bar = Bar(
                                        date = event.date!!,
                                        open = event.open,
                                        close = event.close,
                                        high = event.high,
                                        low = event.low,
                                        wap = event.wap,
                                        volume = event.volume,
                                    ),
                                )
                            )
                        }
                        else -> throw IllegalArgumentException("Failed requirement.")
                    }
                }
            } catch (_: AbortFlowException) {}
        }
    }
}
