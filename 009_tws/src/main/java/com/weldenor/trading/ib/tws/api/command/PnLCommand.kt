/*
 * Turns the shared stream of TWS responses into a flow of P&L values for one request. A request id
 * is taken from the state, and the subscribe request is written once a collector subscribes.
 * Responses carrying that id are mapped to Result. On completion, a cancel request for the same id
 * is written only if the subscribe request was written and endedByTws does not attribute the end
 * to TWS.
 */
package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.RequestParser
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelPnLRequest
import com.weldenor.trading.ib.tws.api.request.ReqPnLRequest
import com.weldenor.trading.ib.tws.api.response.PnLResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onSubscription

/**
 * Subscribes to P&L updates for the account. The subscription is cancelled
 * when the flow completes, unless TWS ended it.
 *
 * @param account The account code.
 * @param modelCode The model code, for advisor accounts, or `null`.
 */
data class PnLCommand(
  val account: String,
  val modelCode: String? = null,
) : TwsCommand<Flow<PnLCommand.Result>> {
  /**
   * Only dailyPnL is non-null; unrealizedPnL and realizedPnL may be null.
   */
  data class Result(
    val dailyPnL: XBigNum,
    val unrealizedPnL: XBigNum?,
    val realizedPnL: XBigNum?,
  )

  override suspend fun execute(
    streamToTws: TwsOutputStream,
    responseFlow: SharedFlow<kotlin.Result<TwsResponse>>,
    state: TwsCommunicationState,
  ): Flow<Result> {
    /**
     * The id is taken once per execute call, so collecting the returned flow twice reuses the same
     * id.
     */
    val requestId = state.getAndIncrementNextValidId()
    /**
     * This is set only after the write finishes, so a flow that ends before or during the write
     * sends no cancel.
     */
    var subscribed = false

    return responseFlow
      .onSubscription {
        // Writing inside onSubscription means the collector is already subscribed to the shared
        // flow, so no response for this id can arrive unseen.
        RequestParser.writeRequest(streamToTws, ReqPnLRequest(requestId, account, modelCode), state)
        subscribed = true
      }
      .dewrapExceptionAndThrow()
      .checkForErrorResponse(requestId, this)
      .filterIsInstance<PnLResponse>()
      .filterByRequestId(requestId)
      .map { Result(it.dailyPnL, it.unrealizedPnL, it.realizedPnL) }
      .onCompletion { cause ->
        if (subscribed && !endedByTws(cause, requestId)) {
          // The cancel uses the same requestId as the subscribe request.
          unsubscribeQuietly {
            RequestParser.writeRequest(streamToTws, CancelPnLRequest(requestId), state)
          }
        }
      }
  }
}
