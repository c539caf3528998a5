/*
 * Places every order of an order tree through a TWS connection and reports the state of each leaf
 * order, keyed by order. Contracts are pre-cached, then broker order ids are collected into a map
 * from the communication state before anything is sent. Without transmission the orders are only
 * placed and reported as not transmitted. With transmission, matching open-order and order-error
 * responses are gathered from the shared response flow until each order has one or the stream goes
 * quiet. Orders still unresolved are then looked up in the open orders, and after that in the
 * executions.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.PlacedOrders
import com.weldenor.trading.common.dewrapExceptionAndThrow
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.timeout

class PlaceOrderTreeCommand(
    private val orderTree: OrderTree,
    private val tws: TwsConnection,
    private val accountId: String?,
    private val transmit: Boolean,
) : TwsCommand<PlacedOrders> {
    override suspend fun execute(
        streamToTws: TwsOutputStream,
        responseFlow: SharedFlow<Result<TwsResponse>>,
        state: TwsCommunicationState,
    ): PlacedOrders {
        // The cast throws ClassCastException if the configured contract manager is not the TWS
        // one.
        val twsContractManager = ContractManager.impl as TwsContractManager
        preCacheContracts(orderTree, twsContractManager)
        val leafOrderIds = mutableMapOf<Order, Int>()
        // The map is filled in place, and its size fixes how many confirmations are expected
        // later.
        collectOrderIds(orderTree, state, leafOrderIds)

        if (!transmit) {
            // Orders go out untransmitted and no responses are awaited, so each order is reported
            // as NotTransmitted with its assigned id.
            placeWithOrderIds(orderTree, tws, accountId, false, null, null, 0, null, leafOrderIds)
            return PlacedOrders(orderIdToBrokerId = leafOrderIds.mapValues { OrderState.NotTransmitted(it.value) })
        }

        val result = mutableMapOf<Order, OrderState>()
        val expectedCount = leafOrderIds.size
        val orderIdValues = leafOrderIds.values.toSet()

        responseFlow
            .onSubscription {
                // Placing inside onSubscription means the collector is already subscribed to the
                // SharedFlow, so replies that arrive quickly are not missed.
                placeWithOrderIds(orderTree, tws, accountId, orderIds = leafOrderIds)
            }
            .dewrapExceptionAndThrow()
            .filter { response ->
                when (response) {
                    is OpenOrderResponse -> response.orderId in orderIdValues
                    is ErrorMessageResponse ->
                        response.requestId in orderIdValues && (response.errorCode.isOrderError())

                    else -> false
                }
            }
            // stop once every placed order has been confirmed
            .takeWhile {
                // The check runs on the next matching response, so after the last order is
                // resolved collection ends on that response or on the timeout.
                result.size < expectedCount
            }
            .timeout(500.toDuration(DurationUnit.MILLISECONDS))
            .catch {
                // Only the 500 ms inactivity timeout is swallowed, and collection then ends
                // normally; any other error propagates to the caller.
                if (it !is TimeoutCancellationException) {
                    throw it
                }
                // this happens when no more messages for a while, only one thing we can do here is to try confirmation flow
            }
            .collect { response ->
                when (response) {
                    is OpenOrderResponse ->
                        result[leafOrderIds.filterValues { id -> id == response.orderId }.keys.first()] =
                            OrderState.Active.Pending(response.orderId.twsBrokerId(response.orderState.permId), response.orderState.account)

                    is ErrorMessageResponse ->
                        result[leafOrderIds.filterValues { id -> id == response.requestId }.keys.first()] =
                            OrderState.Rejected("${response.requestId}:", response.errorMessage, response.errorCode)

                    else -> {}
                }
            }

        // Orders with no response in the window fall through to lookups that do not rely on the
        // stream.
        val missingOrders = leafOrderIds.keys.minus(result.keys)

        if (missingOrders.isNotEmpty()) {
            // The open orders are requested before the list is read.
            tws.openOrders()
            val activeOrders = tws.allOpenOrders()
            missingOrders.forEach { order ->
                val orderId = leafOrderIds[order]!!
                val activeOrder = activeOrders.firstOrNull { it.openOrder.orderId == orderId }
                if (activeOrder != null) {
                    // The !! on permId throws if an open order carries no permId.
                    result[order] = OrderState.Active.Pending(
                        brokerId = orderId.twsBrokerId(activeOrder.openOrder.permId!!),
                        account = activeOrder.openOrder.account
                    )
                }
            }
        }

        val stillMissingOrders = leafOrderIds.keys.minus(result.keys)

        if (stillMissingOrders.isNotEmpty()) {
            // Orders that are not open may already have executed; the fill price uses avgPrice and
            // falls back to price.
            val executions = tws.getExecutions()
            stillMissingOrders.forEach { order ->
                val orderId = leafOrderIds[order]!!
                val execution = executions.firstOrNull { it.orderId == orderId }
                if (execution != null) {
                    result[order] = OrderState.Active.Filled(
                        brokerId = orderId.twsBrokerId(execution.permId),
                        account = execution.account,
                        fillPrice = execution.avgPrice ?: execution.price,
                        quantity = execution.cumQty
                    )
                }
            }
        }

        // Orders found in none of the three sources are left out of the result.
        return PlacedOrders(orderIdToBrokerId = result)
    }
}
