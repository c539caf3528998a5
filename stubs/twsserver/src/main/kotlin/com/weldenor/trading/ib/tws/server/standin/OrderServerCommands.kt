// Stands in for TWS's order handling: placeOrder (new and modified orders, combos (BAG) of known legs, OCA
// groups and child orders (parentId); a limit order at or through the current price (a combo's: the net of its
// legs), a stop order reached and a market order fill at once, a child once its parent filled, the fill moving
// the positions and cancelling the rest of its OCA group; an order placed into a group of which a member has
// filled is cancelled at once), cancelOrder, the open order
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
import com.weldenor.trading.common.toXBigNum
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

class OrderServerCommands(private val book: StandInState, private val accounts: AccountServerCommands) {

    fun commands(): List<TwsServerCommand<out TwsRequest>> = listOf(
        typedServerCommand<StartApiRequest> { request, state ->
            StandInSessions.of(state).clientId = request.clientId
            // The project's own start handler, started at the first order id not yet used (accounts, next id,
            // sec-def farm 2158), then the market data and historical data farms' messages, as TWS sends them.
            flow {
                emitAll(StartApiServerCommand(listOf(book.account), nextOrderId()).handle(request, state))
                // The farms are always reported as connected here, while TWS reports their actual
                // state, which can also be broken (2103, 2105).
                emit(StandInMessages.error(-1, 2104, "Market data farm connection is OK:usfarm"))
                emit(StandInMessages.error(-1, 2106, "HMDS data farm connection is OK:ushmds"))
            }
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
        val matches = if (request.secType == "BAG") listOfNotNull(book.combo(request.comboLegs.map { Triple(it.conId, it.ratio, it.action) }))
        else book.find(
            request.conId, request.symbol, request.secType, request.lastTradeDateOrContractMonth, request.strike,
            request.right, request.currency?.takeIf { it.isNotEmpty() }, request.tradingClass?.takeIf { it.isNotEmpty() },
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
            orderType == "STP" && request.auxPrice == null -> "Stop price is missing for a STP order"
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
                transmit = transmit || request.transmit; ocaGroup = request.ocaGroup; conditionsMet = conditions(request)
            }
        } else {
            Order(
                orderId = orderId, permId = book.newPermId(), clientId = session.clientId, instrument = matches.single(),
                action = action!!, quantity = quantity!!, orderType = orderType, lmtPrice = request.lmtPrice,
                auxPrice = request.auxPrice, tif = request.tif, account = book.account, orderRef = request.orderRef,
                parentId = request.parentId, transmit = request.transmit, ocaGroup = request.ocaGroup,
                conditionsMet = conditions(request),
            ).also { book.orders[orderId] = it }
        }
        buildList {
            // A transmitted order transmits its parent and the parent's other children, as TWS does for bracket
            // orders; the parent fills first, its children after it.
            val root = book.orders[order.parentId] ?: order
            val waiting = (listOf(root) + book.orders.values.filter { it.parentId == root.orderId })
                .filter { order.transmit && it !== order && it.isOpen && !it.transmit }.onEach { it.transmit = true }
            // An order transmitted into an OCA group of which a member has filled is cancelled at once.
            (waiting + order).forEach { book.cancelIfOcaGroupFilled(it); addAll(submitted(it)) }
            (listOf(root) + book.orders.values.filter { it.parentId == root.orderId }).distinct().forEach { addAll(fillIfDue(it, session)) }
        }
    }

    /**
     * The order's conditions as one test, all of them to hold: a time condition (type 3) by the clock, a price
     * condition (type 1) by the stand-in's price of its contract; others are not served and never hold.
     */
    private fun conditions(request: PlaceOrderRequest): () -> Boolean {
        val conditions = request.conditions
        return {
            conditions.all { c ->
                val more = c.isMore ?: true
                when (c.type) {
                    3 -> c.value?.let { conditionTime(it) }?.let { ZonedDateTime.now().isAfter(it) == more } ?: false
                    1 -> book.instruments[c.conId ?: 0]?.let { book.price(it) }?.let { p -> c.value?.toXBigNum()?.let { if (more) p > it else p < it } } ?: false
                    else -> false
                }
            }
        }
    }

    /** A condition's time: "yyyyMMdd HH:mm:ss [zone]" or "yyyyMMdd-HH:mm:ss" (UTC). */
    private fun conditionTime(text: String): ZonedDateTime? = runCatching {
        val parts = text.trim().split(' ').filter { it.isNotEmpty() }
        if (parts[0].length > 8 && parts[0][8] == '-') LocalDateTime.parse(parts[0], StandInState.EXEC_TIME).atZone(ZoneOffset.UTC)
        else LocalDateTime.parse("${parts[0]} ${parts[1]}", TIME).atZone(parts.getOrNull(2)?.let { ZoneId.of(it) } ?: ZoneId.systemDefault())
    }.getOrNull()

    private companion object {
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss")
    }

    private fun submitted(order: Order): List<TwsResponse> {
        if (order.transmit && order.status == "PreSubmitted") order.status = "Submitted"
        return listOf(StandInMessages.openOrder(order), StandInMessages.orderStatus(order))
    }

    private fun fillIfDue(order: Order, session: StandInSession): List<TwsResponse> {
        val executions = book.tryFill(order)
        if (executions.isEmpty()) return emptyList()
        return executions.flatMap { fillMessages(it) } + accounts.updates(session, executions.map { it.instrument.conId }.toSet())
    }

    /** What TWS sends the order's client for a fill. */
    fun fillMessages(execution: Execution): List<TwsResponse> = listOf(
        StandInMessages.execDetails(-1, execution),
        StandInMessages.openOrder(execution.order),
        StandInMessages.orderStatus(execution.order),
        StandInMessages.commission(book, execution),
    ) + execution.cancelled.map { StandInMessages.orderStatus(it) }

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
