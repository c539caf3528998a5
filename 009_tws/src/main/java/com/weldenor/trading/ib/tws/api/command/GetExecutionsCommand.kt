/*
 * Fetches executions from TWS and attaches each one's commission report. A fresh request id is
 * taken and the response flow is subscribed to. The request is written only once that subscription
 * exists. Responses are then collected until this request's end message arrives. Matching
 * execution details and all commission reports are kept and joined by execution id.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsLocalDateTimeFormat
import com.weldenor.trading.ib.tws.api.request.ReqExecutionsRequest
import com.weldenor.trading.ib.tws.api.response.CommissionReportMessageResponse
import com.weldenor.trading.ib.tws.api.response.ExecDetailsEndResponse
import com.weldenor.trading.ib.tws.api.response.ExecutionDetailsResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.toTwsString
import com.weldenor.trading.ib.tws.api.type.Execution
import com.weldenor.trading.ib.tws.api.type.Side
import kotlin.time.Instant
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.toList
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Null filters are passed on unset; startingFromTime is sent as a UTC local date-time with dashes.
 */
data class GetExecutionsCommand(
    val clientId: String = "0",
    val account: String? = null,
    val startingFromTime: Instant? = null,
    val symbol: String? = null,
    val secType: String? = null,
    val exchange: String? = null,
    val side: Side? = null
) : TwsCommand<List<Execution>> {
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): List<Execution> {
        val requestId = state.getAndIncrementNextValidId()

        val responses = responseFlow
            .onSubscription {
                RequestParser.writeRequest(
                    streamToTws,
                    ReqExecutionsRequest(
                        requestId,
                        clientId,
                        account,
                        startingFromTime?.toLocalDateTime(TimeZone.UTC)?.toTwsString(TwsLocalDateTimeFormat.WITH_DASH),
                        symbol,
                        secType,
                        exchange,
                        side?.toTwsApi()
                    ),
                    state
                )
            }
            .dewrapExceptionAndThrow()
            .checkForErrorResponse(requestId, this)
            .takeWhile { it !is ExecDetailsEndResponse || it.requestId != requestId }
            .filter { (it is ExecutionDetailsResponse && it.requestId == requestId) || it is CommissionReportMessageResponse }
            .toList()

        val executionDetails = responses.filterIsInstance<ExecutionDetailsResponse>()
        val commissionReports = responses.filterIsInstance<CommissionReportMessageResponse>()
        require(executionDetails.size + commissionReports.size == responses.size) {
            "Unexpected response type(s) in response flow: ${responses.map { it::class.simpleName}}"
        }
        // If several reports share an execId, the last one wins, e.g. two for "e1" keep the
        // second.
        val execId2Commission = commissionReports.groupBy { it.execId }.mapValues { it.value.last() }
        // An execution with no matching report gets a null commission.
        return executionDetails.map { Execution(it, execId2Commission[it.execId]) }
    }
}
