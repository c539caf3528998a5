/*
 * Sizes and places an equity entry bracket: a limit or market entry with a GTC stop as its child,
 * with the order sized from the risk, and closes such a trade. A close goes through the plan, the
 * session and precheck, then cancels the trade's open broker orders. It then sends a market close
 * (adaptive first, plain market once on rejection) and checks the resulting broker position
 * against what the other Smart Entry trades hold. Every step reports through the shared state
 * flow: Running while placing, Error with a message on any failure, Success at the end of a close.
 * Close watches run as jobs in the caller's scope, kept in closeWatchJobs by order ident, so
 * outcomes are handled after the public call returns.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.IPortfolioManager
import com.weldenor.trading.common.contract.MarketSession
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.TimeInForce
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.conversion.ConversionManager
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.strategy.state.EquityMessage
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Smart Entry for equities: a limit (or market) entry with a GTC stop-loss, sized so that a move from
 * the entry to the stop loses the given risk; and the close of such a trade (cancel its open orders,
 * then flatten the remaining position with a market order), as [SmartEntryCloseService] runs it.
 */
class SmartEntryEquitiesStrategy {

    /**
     * Status and message of the current entry or close; placeOrder replaces it wholesale at its
     * start, while fail, failUnprotected and the close steps only copy new values into it.
     */
    val state = MutableStateFlow(SimpleStrategyState())
    /**
     * The buffer of 8 lets emitters hand over alerts without suspending while subscribers lag;
     * this flow is passed to the bracket tracking of an entry.
     */
    val alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)

    /** A close that ended with the position left open and without its stop. */
    val closeAlerts = MutableSharedFlow<EquityMessage.PositionUnprotected>(extraBufferCapacity = 8)

    /** Watch jobs of close orders still being observed, by order ident. */
    internal val closeWatchJobs = ConcurrentHashMap<String, Job>()

    /** Everything one close run works with. */
    data class CloseRun(
        val orders: IOrderManager,
        val portfolio: IPortfolioManager,
        val accountId: String?,
        val stock: Stock,
        val scope: CoroutineScope,
    )

    /** The result of the checks before the cancels of a close start. */
    sealed interface PreCheck {
        // Stops the close before any cancel; the message explains why.
        data class Failed(val message: StrategyMessage) : PreCheck
        // The trade's orders that the broker reports as active, keyed by order; these are the
        // cancels the close starts with.
        data class Ok(val open: Map<Order, OrderState.Active>) : PreCheck
    }

    /** A placed close order: still [Pending], or [Done] with what was observed. */
    sealed interface CloseAttempt {
        /**
         * ident is the orderRef of the close order, and state is what place reported for it
         * (NotFound if it reported nothing).
         */
        data class Pending(val ident: String, val state: OrderState) : CloseAttempt
        /**
         * The final observation of a close order, from which closeOrderOutcome derives the outcome
         * and retryReasonOf the retry reason.
         */
        data class Done(val ident: String, val obs: CloseObservation) : CloseAttempt
    }

    /** The session of an instrument and whether it allows a close now. */
    data class SessionCheck(val session: MarketSession?, val allowed: Boolean)

    // ------------------------------------------------------------------------------------------
    // Entry
    // ------------------------------------------------------------------------------------------

    suspend fun placeOrder(
        desk: Desk,
        stock: Stock,
        direction: TradeDirection,
        entryPrice: XBigNum?,
        stopLoss: XBigNum,
        risk: XBigNum,
        transmit: Boolean,
        ctx: CoroutineScope,
        strategy: TradeStrategyRef?,
    ) {
        /**
         * Starting from a fresh state drops the message and status of any previous run; the
         * finally block turns Running back into Idle.
         */
        state.update { SimpleStrategyState(StrategyStatus.Running) }
        try {
            // A zero or negative stop fails before the desk is touched, so nothing is stored or
            // placed.
            if (stopLoss <= XBigNum.ZERO) {
                fail(EquityMessage.InvalidStopLoss(stopLoss.toString())); return
            }
            // The risk must be positive too; otherwise calculate would give no whole share.
            if (risk <= XBigNum.ZERO) {
                fail(EquityMessage.InvalidRisk(risk.toString())); return
            }
            // A desk without an order manager cannot trade, and the run ends in Error.
            val orders = desk.orders ?: run { fail(StrategyMessage.AccountNotTradable); return }

            // Without an entry price the order goes in at market; the sizing then uses the last price.
            val basePrice = entryPrice ?: desk.prices.getPrice(stock)?.price ?: run {
                // With neither an entry price nor a last price there is nothing to size against.
                fail(StrategyMessage.NoSpotPrice(stock.symbol)); return
            }
            // The risk is given in the system currency; the sizing works in the stock's currency.
            val rate = withContext(Dispatchers.IO) {
                // The lookup runs on the IO dispatcher. The rate multiplies the risk at the next
                // step, e.g. a risk of 100 at a rate of 1.1 is sized as 110 in the stock's
                // currency.
                ConversionManager.getRateOrNull(PreConfiguration.state.value.systemCurrency, stock.currency, null)
            } ?: run { fail(EquityMessage.NoConversionRate(stock.currency)); return }
            // Only the Ok result continues; a stop on the wrong side of the base price or a risk
            // below one share's loss ends the run with its own message.
            val calc = when (val c = calculate(direction, basePrice, stopLoss, rate * risk)) {
                is SmartEntryCalcResult.StopOnWrongSide -> {
                    fail(EquityMessage.StopLossWrongSide(direction, basePrice.toString())); return
                }
                is SmartEntryCalcResult.RiskTooSmall -> {
                    fail(EquityMessage.RiskTooSmallForWholeShare); return
                }
                is SmartEntryCalcResult.Ok -> c
            }
            // The licence may cap the risk per trade in USD (null: no cap).
            LicenseManager.titanSmartEntryMaxRiskUsd?.let { maxUsd ->
                val usdRate = withContext(Dispatchers.IO) { ConversionManager.getRateOrNull(stock.currency, "USD", null) }
                    ?: run { fail(EquityMessage.NoConversionRate(stock.currency)); return }
                // The rounded-down effectiveRisk is capped, not the requested risk. Example: 55
                // shares with a distance of 2 risk 110; at a USD rate of 1 and a cap of 100 this
                // fails, while exactly 100 passes because the check is strictly greater.
                riskLimitViolation(calc.effectiveRisk * usdRate, maxUsd)?.let { fail(it); return }
            }
            // Short entries carry a negative quantity; the stop below then gets the opposite sign,
            // so its fill flattens the entry.
            val quantity = if (direction == TradeDirection.LONG) calc.quantity else -calc.quantity

            // The random orderRef is the ident by which the stored order, and later
            // recordBracketEnd and fetchOpenOfTrade, find this order.
            val entryOrder = Order(
                contract = stock,
                quantity = quantity,
                orderType = if (entryPrice != null) OrderType.Limit(entryPrice) else OrderType.Market,
                tif = TimeInForce.GTC,
                exchange = "SMART",
                orderRef = randomStringByKotlinRandom(32),
            )
            // The stop is placed as the child of the entry in the OrderTree, with the same GTC
            // time in force and its own random orderRef.
            val stopLossOrder = Order(
                contract = stock,
                quantity = -quantity,
                orderType = OrderType.Stop(stopLoss),
                tif = TimeInForce.GTC,
                exchange = "SMART",
                orderRef = randomStringByKotlinRandom(32),
            )
            // The account number may be null; it goes to the broker as is, and to the stored trade
            // and bracket-end records as an empty string.
            val accountId = desk.accountNumber

            // With a strategy the trade and both orders are stored before anything is placed.
            val trade = strategy?.let {
                // A null from createSmartEntryTrade ends the run before anything goes to the
                // broker; the finally block still runs.
                createSmartEntryTrade(it, entryOrder, stopLossOrder, accountId.orEmpty(), stock) ?: return
            }

            state.update { it.copy(message = StrategyMessage.PlacingOrder) }
            // transmit is handed on to the broker as given; with false the orders are placed but
            // not transmitted.
            val placed = orders.place(
                OrderTree.Single(entryOrder, listOf(OrderTree.Single(stopLossOrder))),
                accountId,
                transmit,
            )
            // Only a rejected entry removes the stored trade; any other initial state keeps it for
            // the tracking below.
            if (trade != null && placed.getState(entryOrder) is OrderState.Rejected) {
                deleteTradeQuietly(trade)
            }
            // The tracking keeps running in ctx after placeOrder returns; terminal states are
            // written back to the stored orders only when a trade was stored.
            state.trackEquityBracketPlacement(
                scope = ctx,
                placed = placed,
                entryOrder = entryOrder,
                stopLossOrder = stopLossOrder,
                alerts = alerts,
                orders = orders,
                onTerminal = if (trade != null) { order, end -> recordBracketEnd(orders, accountId.orEmpty(), order, end) } else null,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown untouched so a cancelled caller is not reported as a failed
            // placement.
            throw e
        } catch (e: Exception) {
            // Other exceptions are logged, set the state to Error and are rethrown, so the caller
            // sees them as well.
            logger.error(e) { "Smart Entry Aktien: Platzierung für ${stock.symbol} fehlgeschlagen" }
            fail(StrategyMessage.ExecutionFailed)
            throw e
        } finally {
            // Only a run still marked Running becomes Idle; an Error set by fail keeps its status
            // and message.
            if (state.value.status == StrategyStatus.Running) {
                state.update { it.copy(status = StrategyStatus.Idle) }
            }
        }
    }

    /** Writes the end state of an order of the entry bracket to its stored order. */
    internal suspend fun recordBracketEnd(orders: IOrderManager, accountId: String, order: Order, end: OrderState) {
        // An order without an orderRef has no stored counterpart to mark.
        val ident = order.orderRef ?: return
        // The filled quantity is taken from the end state itself, so a partly filled cancel
        // records its partial fill.
        markDoneByIdent(ident, end, filledQuantity(end))
    }

    // ------------------------------------------------------------------------------------------
    // Close
    // ------------------------------------------------------------------------------------------

    /** What closing [trade] entails; null (with the reason in [state]) when there is nothing to do. */
    suspend fun planClose(desk: Desk, trade: TradeDB): SmartEntryClosePlan? {
        // A trade from which no stock can be rebuilt cannot be closed; the reason goes to the
        // state and the plan is null.
        val stock = trade.smartEntryStock() ?: run {
            fail(EquityMessage.CloseNoInstrument(trade.name.orEmpty())); return null
        }
        val orders = desk.orders ?: run { fail(StrategyMessage.AccountNotTradable); return null }
        // The idents of the stored orders are the orderRefs that tie broker orders to this trade.
        val idents = trade.getOrders().map { it.getIdent() }.toSet()
        // Both DB reads run on the IO dispatcher: the net position, and the idents still open in
        // the DB as judged from the executed quantity per orderRef.
        val (position, dbOpen) = withContext(Dispatchers.IO) {
            trade.netPosition() to trade.openOrderIdentsInDb(executedQuantityByOrderRef(idents))
        }
        // Only the DB-open idents are matched against the broker's active orders, so broker orders
        // of other trades are never planned for cancelling.
        val open = fetchOpenOfTrade(orders, desk.accountNumber, dbOpen)
        // Each planned cancel keeps the order's current state and the quantity already filled at
        // the broker.
        val plan = SmartEntryClosePlan(
            trade = trade,
            stock = stock,
            openOrders = open.map { (order, s) -> PlannedCancel(order, s, filledQuantity(s)) },
            position = position,
        )
        // A plan with no action means there are no orders to cancel and no position to flatten;
        // the state says so and no plan is returned.
        if (plan.action == null) {
            state.update { it.copy(message = EquityMessage.NothingToClose) }
            return null
        }
        return plan
    }

    suspend fun checkCloseSession(desk: Desk, stock: Stock): SessionCheck? {
        // A failed session query gives null, which differs from a SessionCheck whose allowed flag
        // is false.
        val session = try {
            desk.prices.getMarketSession(stock)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "Smart Entry Aktien: Handelssitzung für ${stock.symbol} nicht abfragbar" }
            return null
        }
        // The session is judged against the current system time.
        return SessionCheck(session, closeAllowedBySession(session, Clock.System.now(), stock))
    }

    /**
     * An unknown session counts as not allowed.
     */
    internal suspend fun sessionAllowsCloseNow(desk: Desk, stock: Stock): Boolean =
        checkCloseSession(desk, stock)?.allowed == true

    /**
     * The order of steps of a close lives in runCloseTrade; this is the public entry point.
     */
    suspend fun closeTrade(desk: Desk, plan: SmartEntryClosePlan, scope: CoroutineScope) =
        runCloseTrade(plan, desk, scope)

    /**
     * A trade that is gone from the DB falls back to the passed instance.
     */
    internal fun reloadTrade(trade: TradeDB): TradeDB =
        QTradeDB().uuid.eq(trade.getUuid()).findOne() ?: trade

    /**
     * Unlike reloadTrade this gives null when the trade is no longer stored.
     */
    internal fun closeTradeFresh(plan: SmartEntryClosePlan): TradeDB? =
        QTradeDB().uuid.eq(plan.trade.getUuid()).findOne()

    /** Checks the trade against the broker's open orders before anything is cancelled. */
    internal suspend fun precheck(
        orders: IOrderManager,
        portfolio: IPortfolioManager,
        accountId: String?,
        trade: TradeDB,
        stock: Stock,
        position: XBigNum,
    ): PreCheck {
        // The checks run against the broker's current open orders, not those of the plan, because
        // the plan may be stale by now.
        val idents = trade.getOrders().map { it.getIdent() }.toSet()
        val open = fetchOpenOfTrade(orders, accountId, idents)
        val openRefs = open.keys.mapNotNull { it.orderRef }.toSet()
        // Executed quantities per orderRef as recorded in the DB, read on the IO dispatcher.
        val dbExecuted = withContext(Dispatchers.IO) { executedQuantityByOrderRef(idents) }
        // Broker fills per orderRef; an order without a ref is keyed by the empty string.
        val brokerFilled = open.entries.associate { (order, s) -> order.orderRef.orEmpty() to filledQuantity(s) }
        // When dbLagSuspected finds the broker fills ahead of the DB, the close stops because the
        // stored position may be wrong.
        if (dbLagSuspected(brokerFilled, dbExecuted, trade.getExecutions().isNotEmpty(), trade.entryOrderIdent(), openRefs)) {
            return PreCheck.Failed(EquityMessage.PositionNotSynced)
        }
        // Orders the DB still holds as open, recomputed from the same executed quantities.
        val dbOpen = withContext(Dispatchers.IO) { trade.openOrderIdentsInDb(dbExecuted) }
        // Orders open in the DB but not active at the broker; the close continues only if
        // invisibleOrdersSafeToMark gives a non-null result for them.
        val invisible = invisibleOpenOrders(dbOpen, openRefs)
        if (invisible.isNotEmpty() && invisibleOrdersSafeToMark(invisible, dbExecuted) == null) {
            return PreCheck.Failed(EquityMessage.OrdersNotVisible(invisible.size))
        }
        // With no open orders and a zero stored position the close has nothing left to do.
        if (open.isEmpty() && position.compareTo(XBigNum.ZERO) == 0) {
            return PreCheck.Failed(EquityMessage.NothingToClose)
        }
        return PreCheck.Ok(open)
    }

    /**
     * Same as otherSmartEntryPosition, with the account taken from the run.
     */
    internal suspend fun closeTradeOthers(fresh: TradeDB, run: CloseRun, stock: Stock): XBigNum =
        otherSmartEntryPosition(fresh, run.accountId, stock)

    /** The position in [stock] that the other Smart Entry trades hold. */
    internal suspend fun otherSmartEntryPosition(trade: TradeDB, accountId: String?, stock: Stock): XBigNum =
        withContext(Dispatchers.IO) {
            // Every stored Smart Entry trade except this one is scanned; those in the same ticker
            // and currency add their net positions. Example: others with +30 and -10 give 20.
            QTradeDB().ref.eq(SMART_ENTRY_REF).findList()
                .filter { it.getUuid() != trade.getUuid() }
                .filter { other ->
                    other.smartEntryStock()?.let { it.tickerSymbol == stock.tickerSymbol && it.currency == stock.currency } == true
                }
                .fold(XBigNum.ZERO) { acc, other -> acc + other.netPosition() }
        }

    /**
     * Hands the committed part of the close to runCommitted and from there to runCommittedClose.
     */
    internal suspend fun closeTradeCleanup(
        run: CloseRun,
        plan: SmartEntryClosePlan,
        fresh: TradeDB,
        open: Map<Order, OrderState.Active>,
        others: XBigNum,
    ) = runCommitted(run, plan, fresh, open, others)

    /**
     * The argument order differs from runCommittedClose; open comes before fresh there.
     */
    internal suspend fun runCommitted(
        run: CloseRun,
        plan: SmartEntryClosePlan,
        fresh: TradeDB,
        open: Map<Order, OrderState.Active>,
        others: XBigNum,
    ) = runCommittedClose(run, plan, open, fresh, others)

    /**
     * Only the active part of fetchOpen's result is used, narrowed to orders whose orderRef is one
     * of the given idents.
     */
    internal suspend fun fetchOpenOfTrade(
        orders: IOrderManager,
        accountId: String?,
        idents: Set<String?>,
    ): Map<Order, OrderState.Active> =
        orders.fetchOpen(accountId).second.active.filterKeys { it.orderRef in idents }

    /**
     * coroutineScope returns only after every coroutine started by awaitCancels has finished, so
     * all observations are in the list.
     */
    internal suspend fun observeCancellation(toCancel: List<PlannedCancel>, orders: IOrderManager): List<CloseObservation> =
        coroutineScope { awaitCancels(toCancel, orders) }

    /** The broker's position in the run's stock, or null when the portfolio cannot be read. */
    internal suspend fun brokerPositionOrNull(run: CloseRun): XBigNum? =
        try {
            // Any failure other than cancellation gives null, which callers report as an
            // unavailable broker position.
            brokerPositionOf(run.portfolio.getPositions(run.accountId), run.stock)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn(e) { "Smart Entry Aktien: Broker-Position ${run.stock.symbol} nicht lesbar" }
            null
        }

    /** Nothing left to close: ends with [message] if the broker position is what the other trades hold. */
    internal suspend fun finishIfBrokerExplained(run: CloseRun, others: XBigNum, message: StrategyMessage) {
        // An unreadable portfolio leaves the close without proof that the position is flat, so it
        // is reported as unprotected without a quantity.
        val broker = brokerPositionOrNull(run) ?: run {
            failUnprotected(run.stock, null, EquityMessage.BrokerPositionUnavailable); return
        }
        // If brokerPositionExplained rejects the position, the rest is reported. Example: broker
        // 50 with others holding 20 leaves a residual of 30.
        if (!brokerPositionExplained(broker, others)) {
            failUnprotected(run.stock, broker - others, EquityMessage.PositionResidual(formatQuantity(broker - others)))
            return
        }
        // Only a broker position that the other trades account for ends the close with Success.
        state.update { it.copy(status = StrategyStatus.Success, message = message) }
    }

    /** Places the close at market (adaptive first) and watches it; a rejected try is retried once as plain market. */
    internal suspend fun closeWithRetry(
        run: CloseRun,
        trade: TradeDB,
        expected: XBigNum,
        cancelledOrders: Int,
        others: XBigNum,
    ) {
        // A null from placeClose has already been reported as unprotected, so nothing is watched.
        val pending = placeClose(run, trade, expected, AlgoStrategy.Adaptive(AlgoStrategy.Adaptive.Priority.URGENT)) ?: return
        // watchClose only launches the watch; this call returns before the close order settles.
        watchClose(run, pending, expected, retryAllowed = true, trade, cancelledOrders, others)
    }

    internal suspend fun retryPlainMarket(
        run: CloseRun,
        trade: TradeDB,
        ident: String,
        reason: String?,
        expected: XBigNum,
        cancelledOrders: Int,
        others: XBigNum,
    ) {
        // The retry is logged with the broker's reason and shown in the state before the new order
        // goes out.
        logger.warn { "Smart Entry Aktien: Close-Order $ident nicht ausgeführt ($reason) — neuer Versuch als einfache Market-Order" }
        state.update { it.copy(message = EquityMessage.RetryingCloseAsPlainMarket(reason)) }
        // A null algo gives a plain market order; with retryAllowed false a second rejection ends
        // the close instead of retrying again.
        val pending = placeClose(run, trade, expected, null) ?: return
        watchClose(run, pending, expected, retryAllowed = false, trade, cancelledOrders, others)
    }

    /** A rejected close is worth a plain-market retry; the broker's reason is handed on. */
    internal fun retryReasonOf(done: CloseAttempt.Done): String? =
        when (val outcome = closeOrderOutcome(done.obs.end)) {
            is CloseOrderOutcome.Rejected -> outcome.reason ?: outcome.toString()
            else -> null
        }

    /**
     * Hands the observation to observeCloseOrder in that function's argument order.
     */
    internal suspend fun handleCloseObservation(
        pending: CloseAttempt.Pending,
        obs: CloseObservation,
        expected: XBigNum,
        retryAllowed: Boolean,
        trade: TradeDB,
        cancelledOrders: Int,
        others: XBigNum,
        run: CloseRun,
    ) = observeCloseOrder(pending, obs, retryAllowed, run, trade, expected, cancelledOrders, others)

    /**
     * Settles a close order that is done; every outcome except a filled one ends in
     * failUnprotected with the expected quantity.
     */
    internal suspend fun applyCloseOutcome(
        run: CloseRun,
        done: CloseAttempt.Done,
        expected: XBigNum,
        cancelledOrders: Int,
        others: XBigNum,
    ) {
        // A fill alone is not enough: the broker position must still match what the other Smart
        // Entry trades hold.
        when (val outcome = closeOrderOutcome(done.obs.end)) {
            is CloseOrderOutcome.Filled -> {
                val broker = brokerPositionOrNull(run) ?: run {
                    failUnprotected(run.stock, null, EquityMessage.BrokerPositionUnavailable); return
                }
                if (!brokerPositionExplained(broker, others)) {
                    failUnprotected(run.stock, broker - others, EquityMessage.PositionResidual(formatQuantity(broker - others)))
                    return
                }
                state.update { it.copy(status = StrategyStatus.Success, message = EquityMessage.TradeClosed(run.stock.symbol, cancelledOrders)) }
            }
            is CloseOrderOutcome.Rejected -> failUnprotected(run.stock, expected, StrategyMessage.OrderRejected(OrderLabel.CLOSE, outcome.reason))
            is CloseOrderOutcome.Cancelled -> failUnprotected(run.stock, expected, StrategyMessage.OrderCancelled(OrderLabel.CLOSE))
            is CloseOrderOutcome.NotFound -> failUnprotected(run.stock, expected, StrategyMessage.OrderNotFound(OrderLabel.CLOSE))
            is CloseOrderOutcome.Unexpected, null -> failUnprotected(run.stock, expected, EquityMessage.CloseOrderNotConfirmed)
        }
    }

    /** Books and places one close order for [expected]; null (after reporting) if it could not be placed. */
    private suspend fun placeClose(run: CloseRun, trade: TradeDB, expected: XBigNum, algo: AlgoStrategy?): CloseAttempt.Pending? {
        // The random ident is the orderRef of the close order and the key of its watch job.
        val ident = randomStringByKotlinRandom(32)
        val closeOrder = Order(
            contract = run.stock,
            quantity = -expected,
            orderType = OrderType.Market,
            exchange = "SMART",
            algoStrategy = algo,
            orderRef = ident,
        )
        return try {
            // The close order is booked for the trade before it is placed, so the trade already
            // knows it when the broker reports it.
            withContext(Dispatchers.IO) { placeCloseOrderCmd(trade, ident, closeOrder, run) }
            state.update { it.copy(message = EquityMessage.PlacingCloseOrder) }
            // Close orders are always transmitted at once.
            val placed = run.orders.place(OrderTree.Single(closeOrder), run.accountId, true)
            // A close order for which place reported no state is treated as not found.
            val initial = placed.getState(closeOrder) ?: OrderState.NotFound
            CloseAttempt.Pending(ident, initial)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure while booking or placing is logged and reported as unprotected, because
            // the stop may already be cancelled.
            logger.error(e) { "Smart Entry Aktien: Close-Order für ${trade.name} nicht platzierbar" }
            failUnprotected(run.stock, expected, EquityMessage.CloseTradeFailed)
            null
        }
    }

    /** Watches [pending] in the run's scope, so the close outcome is still handled after this call returns. */
    private fun watchClose(
        run: CloseRun,
        pending: CloseAttempt.Pending,
        expected: XBigNum,
        retryAllowed: Boolean,
        trade: TradeDB,
        cancelledOrders: Int,
        others: XBigNum,
    ) {
        // The job is kept under the close order's ident; run.scope owns its lifetime, not this
        // call.
        closeWatchJobs[pending.ident] = run.scope.launch {
            observeCloseOrder(run, pending, expected, retryAllowed, trade, cancelledOrders, others)
        }
    }

    /**
     * Sets Error with the message, keeping the other fields of the state.
     */
    internal fun fail(message: StrategyMessage) {
        state.update { it.copy(status = StrategyStatus.Error, message = message) }
    }

    /** The close stopped with a position that may be open without its stop: error state plus an alert. */
    internal fun failUnprotected(stock: Stock, expected: XBigNum?, cause: StrategyMessage) {
        // The sign of the expected quantity gives the side: positive LONG, negative SHORT; zero or
        // null gives no side.
        val side = expected?.let {
            when {
                it > XBigNum.ZERO -> TradeDirection.LONG
                it < XBigNum.ZERO -> TradeDirection.SHORT
                else -> null
            }
        }
        // The alert carries the quantity without its sign, since the side is given separately.
        val message = EquityMessage.PositionUnprotected(stock.symbol, expected?.abs()?.let(::formatQuantity), side, cause)
        state.update { it.copy(status = StrategyStatus.Error, message = message) }
        // tryEmit never suspends; its result is not checked, and the alert is also in the state.
        closeAlerts.tryEmit(message)
    }

    companion object {
        /** How long the cancels of a close may take to be confirmed. */
        val CANCEL_TIMEOUT = 10.seconds

        /** The highest risk per trade in USD on the free plan. */
        val MAX_RISK_USD_FREEPLAN: XBigNum = 100.toXBigNum()

        /** The ref that marks a trade as a Smart Entry trade. */
        internal const val SMART_ENTRY_REF = "smartentry"

        /**
         * Blank or null names give the symbol alone, e.g. "AAPL"; otherwise "Swing AAPL" for the
         * name "Swing".
         */
        fun tradeName(strategyName: String?, symbol: String): String =
            if (strategyName.isNullOrBlank()) symbol else "$strategyName $symbol"

        /**
         * Sizes the entry: whole shares, so that a move from [entryPrice] to [stopPrice] loses at most
         * [riskAccount] (in the instrument's currency).
         */
        fun calculate(
            direction: TradeDirection,
            entryPrice: XBigNum,
            stopPrice: XBigNum,
            riskAccount: XBigNum,
        ): SmartEntryCalcResult {
            // The distance is positive only when the stop lies below the entry for LONG and above
            // it for SHORT.
            val distance = when (direction) {
                TradeDirection.LONG -> entryPrice - stopPrice
                TradeDirection.SHORT -> stopPrice - entryPrice
            }
            // A zero distance also counts as the wrong side, which rules out a division by zero
            // below.
            if (distance <= XBigNum.ZERO) return SmartEntryCalcResult.StopOnWrongSide
            // Floor keeps the loss at or below the risk. Example: LONG, entry 50, stop 48, risk
            // 110 gives distance 2, 55 shares, an effective risk of 110, a position value of 2750
            // and a stop distance of 4 percent.
            val quantity = (riskAccount / distance).floor()
            // A risk below one share's loss, e.g. 1.5 against a distance of 2, floors to zero
            // shares.
            if (quantity <= XBigNum.ZERO) return SmartEntryCalcResult.RiskTooSmall
            return SmartEntryCalcResult.Ok(
                quantity = quantity,
                positionValue = quantity * entryPrice,
                effectiveRisk = quantity * distance,
                stopDistancePercent = distance / entryPrice * 100,
            )
        }

        /** A risk above the licence limit [maxUsd]; null when it is within. */
        fun riskLimitViolation(riskUsd: XBigNum, maxUsd: XBigNum): EquityMessage.RiskLimitExceeded? =
            if (riskUsd > maxUsd) EquityMessage.RiskLimitExceeded(maxUsd.toString()) else null
    }
}
