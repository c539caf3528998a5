/*
 * Subscribes to profit-and-loss updates for one contract position in an account over the TWS
 * connection. Executing takes a request id from the shared communication state; collecting the
 * returned flow writes the subscription request, keeps only PnL responses with that id, and maps
 * each to a Result. When collection ends after the request was sent, a cancel is written unless
 * endedByTws says TWS ended it.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelPnLSingleRequest
import com.weldenor.trading.ib.tws.api.request.ReqPnLSingleRequest
import com.weldenor.trading.ib.tws.api.response.PnLSingleResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription

data class PnLSingleCommand(
    val account: String,
    val modelCode: String? = null,
    val conId: Int
): TwsCommand<Flow<PnLSingleCommand.Result>> {
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<kotlin.Result<TwsResponse>>,
        state: TwsCommunicationState
    ): Flow<Result> {
        // One id links the subscription request, its responses and its cancel.
        val nextValidId = state.getAndIncrementNextValidId()
        // Set only after the request is written, so a flow that ends earlier sends no cancel.
        var subscribed = false

        return responseFlow
                    .onSubscription {
                        RequestParser.writeRequest(
                            streamToTws,
                            ReqPnLSingleRequest(
                                requestId = nextValidId,
                                account = account,
                                modelCode = modelCode,
                                conId = conId
                            ),
                            state
                        )
                        subscribed = true
                    }
                    .dewrapExceptionAndThrow()
            .checkForErrorResponse(nextValidId, this)
            .filterIsInstance<PnLSingleResponse>()
            .filterByRequestId(nextValidId)
            .map {
                Result(
                    pos = it.pos,
                    dailyPnL = it.dailyPnL,
                    unrealizedPnL = it.unrealizedPnL,
                    realizedPnL = it.realizedPnL,
                    value = it.value
                )
            }
            .onCompletion { exception ->
                if (subscribed && !endedByTws(exception, nextValidId)) {
                    // Runs on any completion (normal end, cancellation or error), once the
                    // subscription was sent.
                    unsubscribeQuietly {
                        RequestParser.writeRequest(streamToTws, CancelPnLSingleRequest(nextValidId), state)
                    }
                }
            }
    }

    /**
     * unrealizedPnL and realizedPnL stay nullable, copied as-is from the response.
     */
    data class Result(
        val pos: XBigNum,
        val dailyPnL: XBigNum,
        val unrealizedPnL: XBigNum?,
        val realizedPnL: XBigNum?,
        val value: XBigNum
    )
}
