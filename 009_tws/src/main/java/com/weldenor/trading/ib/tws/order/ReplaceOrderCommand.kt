/*
 * Replaces a working order at TWS by placing the new order under the existing order's TWS id, then
 * waiting for the broker's answer. Contract details for every leg are fetched first. The placement
 * is sent from inside the subscription to the shared response flow, and only replies for that id
 * decide the returned state.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.timeout

internal class ReplaceOrderCommand(
    private val existingOrder: OrderState.Active,
    private val newOrder: Order,
    private val con: TwsConnection
) : TwsCommand<OrderState> {

    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState
    ): OrderState {
        // Reusing the existing id makes the placement act on the current order instead of creating
        // a new one.
        val orderId = existingOrder.brokerId.twsOrderId()
        val contractManager = ContractManager.impl as TwsContractManager
        // The fetches run one after another, and all of them finish before anything is sent.
        newOrder.legs.forEach {
            contractManager.fetchContractDetails(it.contract)
        }
        var result: OrderState? = null
        // The response flow never completes on its own, so collecting ends only after 2000 ms
        // without a matching reply, or on an error. Each later match overwrites result, so the
        // last one wins.
        responseFlow
            .onSubscription {
                // Sending only once subscribed means replies that arrive after this point reach
                // this collector.
                IbOrder(newOrder, existingOrder.accountId).placeOrderInternal(con, true, false, 0, null, 0, orderId)
            }
            .dewrapExceptionAndThrow()
            .filter {
                // Only open-order messages for this id, or order errors addressed to it, pass
                // through.
                when (it) {
                    is OpenOrderResponse -> it.orderId == orderId
                    is ErrorMessageResponse -> it.requestId == orderId && it.errorCode.isOrderError()
                    else -> false
                }
            }
            .timeout(2000.milliseconds)
            .catch { _ ->
                // Timeout and errors end the wait; a missing answer is handled below
            }
            .collect { response ->
                when (response) {
                    is OpenOrderResponse -> result = OrderState.Active.Pending(orderId.twsBrokerId(response.permId!!), response.account)
                    is ErrorMessageResponse -> result = OrderState.Rejected(response.errorMessage, response.errorCode)
                }
            }
        // A null result means no matching reply came before the wait ended.
        return result ?: OrderState.Rejected("Timeout waiting for order confirmation", null)
    }
}
