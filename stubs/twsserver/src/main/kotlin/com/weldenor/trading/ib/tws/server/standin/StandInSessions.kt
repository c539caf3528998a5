// Stands in for what TWS remembers about each connected API client: its client id and the subscriptions it
// holds (positions, account updates, P&L, market data), so that a fill is pushed to the client that
// subscribed; and for TWS's pushing of messages no request asked for (fills and ticks after a price change):
// MockTwsServer writes only while it answers a request, so the session keeps the server's writer of its answers
// and sends these through it at once, never in the middle of an answer. It also builds the TWS messages (open
// order, order status, execution, commission, position, portfolio value) from the stand-in's state.
package com.weldenor.trading.ib.tws.server.standin

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.response.CommissionReportMessageResponse
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.ExecutionDetailsResponse
import com.weldenor.trading.ib.tws.api.response.OpenOrderResponse
import com.weldenor.trading.ib.tws.api.response.OrderStatusResponse
import com.weldenor.trading.ib.tws.api.response.PortfolioValueResponse
import com.weldenor.trading.ib.tws.api.response.PositionResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.test.server.command.TwsServerCommand
import com.weldenor.trading.ib.tws.api.type.toTwsApi
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** One client session's subscriptions, keyed by the request id the client chose. */
class StandInSession {
    @Volatile var clientId: Int? = null
    @Volatile var positions = false
    @Volatile var accountUpdates: String? = null
    val accountUpdatesMulti = ConcurrentHashMap<Int, String>()
    val accountSummaries = ConcurrentHashMap<Int, String>()
    val pnl = ConcurrentHashMap<Int, String>()
    val pnlSingle = ConcurrentHashMap<Int, Int>()
    val marketData = ConcurrentHashMap<Int, Int>()
    /** Messages for the client that no request of it asked for, sent by [push] or ahead of the next answer. */
    val pending = ConcurrentLinkedQueue<TwsResponse>()
    /** The server's writer of this client's answers, and the lock that keeps pushed messages out of an answer. */
    @Volatile var writer: FlowCollector<TwsResponse>? = null
    val writing = Mutex()

    /** Sends the pending messages now, as TWS pushes them; a connection already closed drops them. */
    suspend fun push() = writing.withLock {
        writer?.let { w -> runCatching { while (true) w.emit(pending.poll() ?: break) } }
    }
}

/** The sessions by their communication state, which MockTwsServer makes once per client connection. */
object StandInSessions {
    private val sessions: MutableMap<TwsCommunicationState, StandInSession> = Collections.synchronizedMap(WeakHashMap())

    fun of(state: TwsCommunicationState): StandInSession = synchronized(sessions) { sessions.getOrPut(state) { StandInSession() } }

    fun all(): List<StandInSession> = synchronized(sessions) { sessions.values.toList() }
}

/**
 * Wraps a handler so that the session's pending messages go out before its answer, and the session keeps the
 * server's writer (the collector of the answer) for [StandInSession.push].
 */
class DeliverPending(private val inner: TwsServerCommand<out TwsRequest>) : TwsServerCommand<TwsRequest> {
    @Suppress("UNCHECKED_CAST")
    override val requestType: KClass<TwsRequest> get() = inner.requestType as KClass<TwsRequest>

    override fun canHandle(request: TwsRequest): Boolean = inner.canHandle(request)

    override fun handle(request: TwsRequest, state: TwsCommunicationState): Flow<TwsResponse> = object : Flow<TwsResponse> {
        override suspend fun collect(collector: FlowCollector<TwsResponse>) {
            val session = StandInSessions.of(state)
            session.writing.withLock {
                session.writer = collector
                while (true) collector.emit(session.pending.poll() ?: break)
                inner.handleUnsafe(request, state).collect(collector)
            }
        }
    }
}

/** TWS's messages, made from the stand-in's state. */
object StandInMessages {

    fun error(requestId: Int, code: Int, message: String) =
        ErrorMessageResponse(requestId = requestId, errorCode = code, errorMessage = message)

    fun position(state: StandInState, position: Position) = position.instrument.let { c ->
        PositionResponse(
            version = 3, account = state.account, conId = c.conId, symbol = c.symbol, secType = c.secType,
            lastTradeDateOrContractMonth = c.expiry, strike = c.strike, right = c.right,
            multiplier = c.multiplier?.toInt(), exchange = c.exchange, currency = c.currency,
            localSymbol = c.localSymbol, tradingClass = c.tradingClass, position = position.quantity,
            avgCost = position.avgCost,
        )
    }

    fun portfolio(state: StandInState, position: Position) = position.instrument.let { c ->
        PortfolioValueResponse(
            version = 8, conId = c.conId, symbol = c.symbol, secType = c.secType, lastTradeDateOrContractMonth = c.expiry,
            // TWS sends strike 0 and right "?" for contracts without them
            strike = c.strike ?: XBigNum.ZERO, right = c.right?.toTwsApi() ?: "?", multiplier = c.multiplier,
            primaryExchange = c.primaryExchange,
            currency = c.currency, localSymbol = c.localSymbol, tradingClass = c.tradingClass, position = position.quantity,
            marketPrice = state.price(c), marketValue = state.marketValue(position), averageCost = position.avgCost,
            unrealizedPNL = state.unrealized(position), realizedPNL = position.realized, accountName = state.account,
        )
    }

    private fun contractFields(c: Instrument): Map<String, Any?> = mapOf(
        "conId" to c.conId, "symbol" to c.symbol, "secType" to c.secType, "lastTradeDateOrContractMonth" to c.expiry,
        "strike" to c.strike, "right" to c.right?.toTwsApi(), "multiplier" to c.multiplier,
        "exchange" to c.exchange, "currency" to c.currency, "localSymbol" to c.localSymbol, "tradingClass" to c.tradingClass,
    )

    /** A combo's legs as TWS describes them in an open order. */
    private fun comboFields(c: Instrument): Map<String, Any?> = mapOf(
        "comboLegsDescrip" to c.legs.joinToString(",") { "${it.instrument.conId}|${it.sign}" }.ifEmpty { null },
        "comboLegs" to c.legs.map {
            mapOf("conId" to it.instrument.conId, "ratio" to it.ratio, "action" to it.action, "exchange" to it.instrument.exchange,
                "openClose" to 0, "shortSaleSlot" to 0, "designatedLocation" to "", "exemptCode" to -1)
        },
    )

    /**
     * outsideRth, hidden, whatIf, ocaType and triggerMethod are sent as fixed values whatever the
     * client placed, where TWS reports the order's own settings.
     */
    fun openOrder(order: Order) = OpenOrderResponse(
        contractFields(order.instrument) + comboFields(order.instrument) + mapOf(
            "orderId" to order.orderId, "action" to order.action, "totalQuantity" to order.quantity,
            "orderType" to order.orderType, "lmtPrice" to order.lmtPrice, "auxPrice" to order.auxPrice,
            "tif" to (order.tif ?: "DAY"), "account" to order.account, "openClose" to "", "origin" to 0,
            "orderRef" to order.orderRef, "clientId" to order.clientId, "permId" to order.permId.toLong(),
            "outsideRth" to false, "hidden" to false, "parentId" to order.parentId, "triggerMethod" to 0,
            "exemptCode" to -1, "ocaType" to 3, "transmit" to order.transmit, "status" to order.status,
            "whatIf" to false, "ocaGroup" to order.ocaGroup,
            "orderComboLegs" to order.instrument.legs.map { mapOf("price" to null) }, "smartComboRoutingParams" to emptyList<Map<String, Any?>>(),
            "conditions" to emptyList<Map<String, Any?>>(),
        )
    )

    fun orderStatus(order: Order) = OrderStatusResponse(
        orderId = order.orderId, status = order.status, filled = order.filled, remaining = order.remaining,
        avgFillPrice = order.avgFillPrice, permId = order.permId, parentId = order.parentId,
        lastFillPrice = order.lastFillPrice, clientId = order.clientId, whyHeld = null, mktCapPrice = XBigNum.ZERO,
    )

    fun execDetails(requestId: Int, execution: Execution) = execution.order.let { order ->
        ExecutionDetailsResponse(
            contractFields(execution.instrument) + mapOf(
                "requestId" to requestId, "orderId" to order.orderId, "execId" to execution.execId,
                "time" to execution.time.format(StandInState.EXEC_TIME), "account" to order.account,
                "execExchange" to (execution.instrument.primaryExchange ?: execution.instrument.exchange),
                "side" to if (order.action == "BUY") "BOT" else "SLD", "shares" to execution.shares,
                "price" to execution.price, "permId" to order.permId.toLong(), "clientId" to order.clientId,
                "liquidation" to 0, "cumQty" to execution.cumQty, "avgPrice" to execution.avgPrice,
                "orderRef" to order.orderRef, "lastLiquidity" to 2, "pendingPriceRevision" to false,
            )
        )
    }

    fun commission(state: StandInState, execution: Execution) = CommissionReportMessageResponse(
        execId = execution.execId, commission = execution.commission, currency = state.baseCurrency,
        realizedPNL = execution.realizedPnL, yield = null, yieldRedemptionDate = null,
    )

    fun right(code: String?): Right? = when (code?.uppercase()) {
        "C", "CALL" -> Right.CALL
        "P", "PUT" -> Right.PUT
        else -> null
    }
}
