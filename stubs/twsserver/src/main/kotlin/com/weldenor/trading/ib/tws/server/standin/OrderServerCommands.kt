// Stands in for TWS's order handling: placeOrder (new and modified orders; a limit order at or through the
// current price and a market order fill at once, the fill moving the position), cancelOrder, the open order
// lists (reqOpenOrders, reqAllOpenOrders, reqAutoOpenOrders), reqIds and the start of the API session
// (reqStartApi, which hands out the next order id after those already used). Answers are the openOrder,
// orderStatus, execDetails and commissionReport messages TWS sends, made from the stand-in's orders.
package com.weldenor.trading.ib.tws.server.standin

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.request.CancelOrderRequest
import com.weldenor.trading.ib.tws.api.request.PlaceOrderRequest
import com.weldenor.trading.ib.tws.api.request.ReqAllOpenOrdersRequest
import com.weldenor.trading.ib.tws.api.request.ReqAutoOpenOrdersRequest
import com.weldenor.trading.ib.tws.api.request.ReqIdsRequest
import com.weldenor.trading.ib.tws.api.request.ReqOpenOrdersRequest
import com.weldenor.trading.ib.tws.api.request.StartApiRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.response.NextValidIdResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderEndResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.server.StartApiServerCommand
import com.weldenor.trading.ib.tws.server.typedServerCommand
import com.weldenor.trading.ib.tws.test.server.command.TwsServerCommand
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

class OrderServerCommands(private val book: StandInState, private val accounts: AccountServerCommands) {

    fun commands(): List<TwsServerCommand<out TwsRequest>> = listOf(
        typedServerCommand<StartApiRequest> { request, state ->
            StandInSessions.of(state).clientId = request.clientId
            // The project's own start handler, started at the first order id not yet used.
            StartApiServerCommand(listOf(book.account), nextOrderId()).handle(request, state)
        },
        typedServerCommand<ReqIdsRequest> { _, _ -> flowOf(NextValidIdResponse(nextOrderId())) },
        typedServerCommand<PlaceOrderRequest> { request, state ->
            val session = StandInSessions.of(state)
            flow { place(request, session).forEach { emit(it) } }
        },
        typedServerCommand<CancelOrderRequest> { request, _ -> flow { cancel(request.id).forEach { emit(it) } } },
        typedServerCommand<ReqOpenOrdersRequest> { _, state ->
            val clientId = StandInSessions.of(state).clientId
            flow { openOrders { it.clientId == clientId }.forEach { emit(it) } }
        },
        typedServerCommand<ReqAllOpenOrdersRequest> { _, _ -> flow { openOrders { true }.forEach { emit(it) } } },
        typedServerCommand<ReqAutoOpenOrdersRequest> { _, _ -> flow { openOrders { true }.forEach { emit(it) } } },
    )

    private fun nextOrderId(): Int = synchronized(book.lock) { (book.orders.keys.maxOrNull() ?: 0) + 1 }

    private fun openOrders(filter: (Order) -> Boolean): List<TwsResponse> = synchronized(book.lock) {
        book.orders.values.filter { it.isOpen && filter(it) }
            .flatMap { listOf(StandInMessages.openOrder(it), StandInMessages.orderStatus(it)) } + OpenOrderEndResponse(1)
    }

    /** Places a new order or modifies an open one; returns the messages TWS sends for it. */
    fun place(request: PlaceOrderRequest, session: StandInSession): List<TwsResponse> = synchronized(book.lock) {
        val orderId = request.requestId
        val matches = book.find(
            request.conId, request.symbol, request.secType, request.lastTradeDateOrContractMonth, request.strike,
            request.right, request.currency?.takeIf { it.isNotEmpty() },
        )
        if (matches.size != 1) {
            return listOf(StandInMessages.error(orderId, 200,
                if (matches.isEmpty()) "No security definition has been found for the request"
                else "The contract description specified for ${request.symbol} is ambiguous."))
        }
        val action = request.action?.uppercase()
        val quantity = request.totalQuantity
        val orderType = request.orderType?.uppercase() ?: ""
        val reason = when {
            action != "BUY" && action != "SELL" -> "Invalid action '${request.action}'"
            quantity == null || quantity <= XBigNum.ZERO -> "Order quantity must be positive"
            orderType == "LMT" && request.lmtPrice == null -> "Limit price is missing for a LMT order"
            request.account != null && request.account != "" && request.account != book.account -> "Invalid account '${request.account}'"
            else -> null
        }
        if (reason != null) return listOf(StandInMessages.error(orderId, 201, "Order rejected - reason:$reason"))

        val existing = book.orders[orderId]
        val order = if (existing != null) {
            if (!existing.isOpen) return listOf(StandInMessages.error(orderId, 103, "Duplicate order id"))
            existing.apply {
                this.action = action!!; this.quantity = quantity!!; this.orderType = orderType
                lmtPrice = request.lmtPrice; auxPrice = request.auxPrice; tif = request.tif; orderRef = request.orderRef
                transmit = transmit || request.transmit
            }
        } else {
            Order(
                orderId = orderId, permId = book.newPermId(), clientId = session.clientId, instrument = matches.single(),
                action = action!!, quantity = quantity!!, orderType = orderType, lmtPrice = request.lmtPrice,
                auxPrice = request.auxPrice, tif = request.tif, account = book.account, orderRef = request.orderRef,
                parentId = request.parentId, transmit = request.transmit,
            ).also { book.orders[orderId] = it }
        }
        buildList {
            // A transmitted child transmits its parent, as TWS does for bracket orders.
            val parent = book.orders[order.parentId]?.takeIf { order.transmit && it.isOpen && !it.transmit }
            parent?.let { it.transmit = true; addAll(submitted(it) + fillIfDue(it, session)) }
            addAll(submitted(order) + fillIfDue(order, session))
        }
    }

    private fun submitted(order: Order): List<TwsResponse> {
        if (order.transmit && order.status == "PreSubmitted") order.status = "Submitted"
        return listOf(StandInMessages.openOrder(order), StandInMessages.orderStatus(order))
    }

    private fun fillIfDue(order: Order, session: StandInSession): List<TwsResponse> {
        val execution = book.tryFill(order) ?: return emptyList()
        return fillMessages(execution) + accounts.updates(session, setOf(order.instrument.conId))
    }

    /** What TWS sends the order's client for a fill. */
    fun fillMessages(execution: Execution): List<TwsResponse> = listOf(
        StandInMessages.execDetails(-1, execution),
        StandInMessages.openOrder(execution.order),
        StandInMessages.orderStatus(execution.order),
        StandInMessages.commission(book, execution),
    )

    /** Cancels an open order; TWS answers with the status Cancelled and error 202. */
    fun cancel(orderId: Int): List<TwsResponse> = synchronized(book.lock) {
        val order = book.orders[orderId]?.takeIf { it.isOpen }
            ?: return listOf(StandInMessages.error(orderId, 10147, "OrderId $orderId that needs to be cancelled is not found."))
        order.status = "Cancelled"
        listOf(
            StandInMessages.orderStatus(order),
            StandInMessages.error(orderId, 202, "Order Canceled - reason:"),
        )
    }
}
