/*
 * Picks a put credit spread on the configured underlying and sells it as a combo order with profit
 * and loss exits, which are re-priced after the entry fills. checkSetup and placeOrder both call
 * determineSpread, which picks the expiry nearest dte, a short put in the delta range, a long put
 * and a quantity sized to the requested premium. checkSetup only publishes an order preview.
 * placeOrder recomputes the spread and refuses it if it differs from the passed contracts and
 * size, stores the trade, places the entry with a one-cancels-all pair of exits, waits for the
 * fill and re-prices both exits through adjustChildOrder. All progress goes into one state flow,
 * and each try block in the suspend entry points ends with a finally that turns a leftover Running
 * into Idle; problems with the exit orders are also pushed as alerts.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.now
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.common.contract.TimeInForce
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.observe.Confidence
import com.weldenor.trading.lot.business.strategy.state.IncomeTradeMessage
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.OrderPreview
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.toStrategyMessage

import kotlin.math.abs
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Strategie "Income-Trade": verkauft einen Put Credit Spread und sichert ihn mit
 * Take-Profit- und Stop-Loss-Order ab.
 */
class IncomeTradeStrategy(
    var underlying: Underlying = Index.SPX,
    var tradingClass: String = "SPXW",
    var dte: Int = 30,
    var deltaShortRange: ClosedRange<Double> = -0.20..-0.10,
    var deltaLongMax: Double = -0.05, // Delta-Grenze für die lange Option
    var tp: Double = 0.90, // Take-Profit-Anteil der Prämie
    var sl: Double = -1.20, // Stop-Loss-Anteil der Prämie
) {
    /**
     * Every change goes through update with copy, so fields a call does not name (status, message,
     * orderPreview) keep their values; only checkPreConditions replaces the whole state.
     */
    private val mutableState = MutableStateFlow(SimpleStrategyState())
    /**
     * With no replay, alerts sent while nobody collects are lost; the 8 extra buffer slots let
     * tryEmit in adjustChildOrder succeed without suspending while collectors lag.
     */
    private val mutableAlerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)

    /**
     * Aktueller anzeigbarer Zustand; nur die Strategie selbst ändert ihn.
     */
    val state: StateFlow<SimpleStrategyState> = mutableState

    /**
     * Warnungen an die UI
     */
    val alerts: SharedFlow<StrategyAlert> = mutableAlerts

    // Setzt die Meldung; ein fehlender Status lässt den bisherigen stehen.
    private val report: (StrategyStatus?, StrategyMessage) -> Unit = {
        status, message -> mutableState.update { it.copy(status = status ?: it.status, message = message) }
    }

    /**
     * Sets Error whatever the current status and leaves orderPreview untouched; placeOrder calls
     * it when the desk has no order manager, before any trade is stored or order placed.
     */
    fun reportAccountNotTradable() {
        mutableState.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.AccountNotTradable) }
    }

    // Prüft, ob für den Basiswert Marktdaten verfügbar sind.
    suspend fun checkPreConditions(market: Market) = coroutineScope {
        // Replaces the whole state instead of copying it, so an earlier message and order preview
        // are discarded when the check starts.
        mutableState.update { SimpleStrategyState(status = StrategyStatus.Running) }

        try {
            // The returned price is discarded; the call only shows whether
            // MarketDataNotAvailableException is thrown.
            market.prices.getPrice(underlying)
            mutableState.update { it.copy(status = StrategyStatus.Idle) }
        } catch (e: MarketDataNotAvailableException) {
            logger.warn(e) { "$TRADE_NAME: keine Marktdaten für ${underlying.symbol}" }
            // Only this exception type becomes an Error state; any other exception propagates, and
            // the finally block then returns the Running status to Idle.
            mutableState.update { it.copy(status = StrategyStatus.Error, message = e.toStrategyMessage(underlying.symbol)) }
        } finally {
            if (mutableState.value.status == StrategyStatus.Running) mutableState.update { it.copy(status = StrategyStatus.Idle) }
        }
    }

    // Wählt Short- und Long-Put des Spreads sowie die Stückzahl für die gewünschte Prämie.
    private suspend fun determineSpread(market: Market, praemie: Double): Outcome<SelectedSpread, StrategyMessage> {
        // Every failure below returns an Err carrying the message to show instead of throwing, so
        // callers only copy outcome.error into the state.
        val catalog = market.catalog
            ?: return Err(StrategyMessage.NoMarketData(underlying.symbol, true))

        // Two failure paths: missing market data throws and is turned into its message, while a
        // quote without a price ends in NoSpotPrice.
        val spot = try { market.prices.getPrice(underlying) } catch (e: MarketDataNotAvailableException) {
                logger.warn(e) { "$TRADE_NAME: keine Marktdaten für ${underlying.symbol}" }
                return Err(e.toStrategyMessage(underlying.symbol))
        }?.price
            ?: return Err(StrategyMessage.NoSpotPrice(underlying.symbol))

        // Verfall, der am nächsten an der gewünschten Restlaufzeit liegt
        val expiry = catalog.getOptionExpirations(underlying, tradingClass)
            .minByOrNull { abs(it.toEpochDays() - today(newYorkTimezone).toEpochDays() - dte) }
            ?: return Err(StrategyMessage.NoExpirationFound(dte))

        // Sorted by ascending strike; this matters below, because first() of a filtered list is
        // then the lowest strike.
        val otmPuts = catalog.searchOptions(underlying, expiry, spot = spot, right = Right.PUT, tradingClass = tradingClass)
            .sortedBy { it.strike }

        // Searches with the range's mid() as target and the range itself as limit; missing quotes
        // become an Err with the flag true, as for the other option-data failures below.
        val shortFound = try { market.prices.findOptionByDelta(otmPuts, deltaShortRange.mid(), deltaShortRange) } catch (e: MarketDataNotAvailableException) {
            logger.warn(e) { "$TRADE_NAME: keine Marktdaten für Optionen auf ${underlying.symbol}" }
            return Err(e.toStrategyMessage(underlying.symbol, true))
        }
        // A result marked UNCERTAIN is treated like no result at all and yields
        // NoShortPutInDeltaRange with the range bounds.
        val shortPut = shortFound
            ?.takeIf { it.confidence != Confidence.UNCERTAIN }?.best
            ?: return Err(IncomeTradeMessage.NoShortPutInDeltaRange(deltaShortRange.start, deltaShortRange.endInclusive))

        // Long-Kandidaten: Strikes unter dem Short-Put bis zur Delta-Grenze [deltaLongMax]
        val below = otmPuts.filter { it.strike < shortPut.strike }
        // Searches only strikes strictly below the short put, targeting deltaLongMax, and passes
        // no range, unlike the short-put search.
        val boundary = market.prices.findOptionByDelta(below, deltaLongMax)
            ?: return Err(StrategyMessage.NoLongPutForPremium)

        // Keeps strikes above the boundary option, and the boundary strike itself only when its
        // delta value is at or below deltaLongMax. Example with -0.05: a boundary at 4000 with
        // value -0.06 keeps 4000; with value -0.04 the 4000 strike is dropped.
        val longCandidates = below.filter {
            it.strike > boundary.best.strike ||
                (it.strike == boundary.best.strike && boundary.value <= deltaLongMax)
        }

        // Also reached when the boundary is the highest strike below the short put and its delta
        // value is above deltaLongMax.
        if (longCandidates.isEmpty()) return Err(StrategyMessage.NoLongPutForPremium)

        // Only the short put's multiplier is read, and it is applied to both legs in the size
        // calculation.
        val multiplier = catalog.getOptionMultiplier(shortPut).toDouble()
        // Lowest remaining strike, i.e. the widest spread; its credit per unit sets the quantity.
        val farLong = longCandidates.first()
        // Both marks are requested concurrently in a nested scope; if one request throws, the
        // other is cancelled and the exception leaves determineSpread.
        val (shortPutPrice, farLongPrice) = coroutineScope {
            val s = async { markOf(market, shortPut) }
            val l = async { markOf(market, farLong) }
            s.await() to l.await()
        }
        // A missing mark on either leg aborts the selection with that leg's symbol.
        if (shortPutPrice == null) return Err(StrategyMessage.NoMarketData(shortPut.symbol, true))
        if (farLongPrice == null) return Err(StrategyMessage.NoMarketData(farLong.symbol, true))

        // Stückzahl, mit der der weiteste Spread die Prämie erreicht; danach der Long-Preis,
        // der bei dieser Stückzahl genau die Prämie ergibt.
        val size = (praemie / (shortPutPrice - farLongPrice) / multiplier).toInt() + 1
        // Example: premium 1000, short 5.00, far long 3.00 and multiplier 100 give 1000 / 2.00 /
        // 100 = 5.0, so size 6 (the +1 applies even to an exact quotient), and a target long price
        // of 5.00 - 1000 / 100 / 6 ≈ 3.33, a strike nearer the short put.
        val targetLongPrice = shortPutPrice - praemie / multiplier / size

        // Without a result the far long put is kept; at this size its spread brings in more than
        // the premium, e.g. 2.00 × 100 × 6 = 1200 against 1000.
        val longPut = market.prices.findOptionByPrice(longCandidates, targetLongPrice)?.best ?: farLong

        return Ok(SelectedSpread(shortPut = shortPut, longPut = longPut, size = size))
    }

    // Marktpreis einer Option, null ohne Marktdaten
    internal suspend fun markOf(market: Market, option: Option): Double? = market.prices.getOptionPrice(option)?.price?.toDouble()

    /**
     * Builds display text and numbers only; the percentages are tp and the absolute value of sl
     * times 100, so tp 0.90 shows +90 % and sl -1.20 shows 120 %.
     */
    private fun buildPreview(selected: SelectedSpread, contractChanged: Boolean = false): OrderPreview = OrderPreview(
        contracts = selected.contracts,
        orders = listOf(
            "Entry: Kauf von ${selected.size}× Put Credit Spread (Verkauf ${selected.shortPut.symbol}, " +
                    "Kauf ${selected.longPut.symbol}) als Limit-Order zum Mid-Preis der Combo (CBOE)",
            "Take Profit: Limit-Order bei +${"%.0f".format(tp * 100)} % der Prämieneinnahme " +
                    "(wird nach der Ausführung auf den tats\u00e4chlichen Einstiegspreis readjustiert)",
            "Stop Loss: Stop-Order bei ${"%.0f".format(abs(sl) * 100)} % der Prämieneinnahme " +
                    "(wird nach der Ausführung auf den tats\u00e4chlichen Einstiegspreis readjustiert)",
        ),
        quantity = selected.size,
        contractChanged = contractChanged,
    )

    // Ermittelt den Spread und zeigt die Order-Vorschau, ohne eine Order abzusetzen.
    suspend fun checkSetup(market: Market, praemie: Double) = coroutineScope {
        // Clears any earlier preview first, so a failed check leaves no preview from a previous
        // run.
        mutableState.update { it.copy(
            status = StrategyStatus.Running,
            message = IncomeTradeMessage.DeterminingContractsAndQuantity(),
            orderPreview = null,
        ) }
        try {
            // Zero or negative premiums are refused before any market data is read; the return
            // still passes through finally, which leaves the Error status alone.
            if (praemie <= 0.0) {
                mutableState.update { it.copy(status = StrategyStatus.Error, message = IncomeTradeMessage.InvalidPremium(praemie)) }
                return@coroutineScope
            }

            // Both branches only update the state; the when itself yields Unit.
            return@coroutineScope when (val outcome = determineSpread(market, praemie)) {
                is Outcome.Ok -> mutableState.update { it.copy(
                    status = StrategyStatus.Idle,
                    message = StrategyMessage.CanPlaceTrade,
                    orderPreview = buildPreview(outcome.value),
                ) }
                is Outcome.Err -> mutableState.update { it.copy(status = StrategyStatus.Error, message = outcome.error) }
            }
        } catch (e: Exception) {
            // Unexpected exceptions are shown as CheckFailed and rethrown, so the caller's scope
            // still sees the failure.
            mutableState.update { it.copy(status = StrategyStatus.Error, message = IncomeTradeMessage.CheckFailed) }
            throw e
        } finally {
            if (mutableState.value.status == StrategyStatus.Running) mutableState.update { it.copy(status = StrategyStatus.Idle) }
        }
    }

    fun clearPreview() {
        mutableState.update { it.copy(orderPreview = null) }
    }

    /**
     * Recomputes the spread from current market data instead of reusing the preview; transmit goes
     * unchanged to the order manager's place call.
     */
    suspend fun placeOrder(desk: Desk, praemie: Double, transmit: Boolean, expectedContracts: List<Option>? = null, expectedSize: Int? = null) = coroutineScope {
        val selected = when (val outcome = determineSpread(desk.market, praemie)) {
            is Outcome.Err -> {
                mutableState.update { it.copy(status = StrategyStatus.Error, message = outcome.error) }
                return@coroutineScope
            }
            is Outcome.Ok -> outcome.value
        }

        // Seit der Bestätigung geänderte Kontrakte oder Stückzahl werden nicht gehandelt.
        if (expectedContracts != null) {
            // With expectedContracts given and expectedSize null, this is always true, because
            // selected.size is a non-null Int.
            val sizeChanged = expectedSize != selected.size
            // Compared by position: index 0 must be the short put and index 1 the long put, the
            // order of SelectedSpread.contracts; a shorter list counts as changed.
            val addressChanged = expectedContracts.getOrNull(0) != selected.shortPut || expectedContracts.getOrNull(1) != selected.longPut

            if (sizeChanged || addressChanged) {
                // Shows the new and the confirmed selection side by side, with a fresh preview
                // marked contractChanged; nothing is stored or placed.
                mutableState.update { it.copy(status = StrategyStatus.Error, message = IncomeTradeMessage.SetupChanged(selected.size, selected.contracts.joinToString(" / ") { it.symbol }, expectedSize ?: 0, expectedContracts.joinToString(" / ") { it.symbol }),
                                              orderPreview = buildPreview(selected, contractChanged = true)) }
                return@coroutineScope
            }
        }

        val orderManager = desk.orders ?: return@coroutineScope reportAccountNotTradable()
        mutableState.update { it.copy(status = StrategyStatus.Running, message = StrategyMessage.LoadingComboPrice(selected.symbol)) }
        try {
            // Sold spread: short put -1, long put +1 per unit, bought [size] times at the combo's
            // (negative, credit) mid; take profit and stop loss close it as one OCA group.
            val combo = Combo(-1 to selected.shortPut, 1 to selected.longPut)
            // Waits up to COMBO_QUOTE_TIMEOUT; a missing quote or mid ends the run with NoMidPrice
            // before anything is stored.
            val entryMid = desk.prices.getBidAsk(combo, COMBO_QUOTE_TIMEOUT)?.mid?.toDouble()
                ?: return@coroutineScope report(StrategyStatus.Error, StrategyMessage.NoMidPrice)
            val increment = PriceIncrement.COMBO_005
            val size = selected.size
            // Both exit prices are derived from the quoted mid and rounded to the combo increment;
            // they are provisional and are recomputed from the real fill later.
            val takeProfitPrice = increment.round(priceRelativeToPrice(size, entryMid, tp))
            val stopLossPrice = increment.round(priceRelativeToPrice(size, entryMid, sl))
            // Each order gets its own random 32-character orderRef, used below as the key for its
            // stored text.
            val entry = Order(combo, size.toXBigNum(), OrderType.Limit(increment.round(entryMid)), exchange = "CBOE", orderRef = randomStringByKotlinRandom(32))
            // The copies keep the entry's combo and exchange; the negated quantity closes the
            // position, and GTC keeps the exit working beyond the trading day.
            val takeProfit = entry.copy(quantity = -entry.quantity, orderType = OrderType.Limit(takeProfitPrice), tif = TimeInForce.GTC, orderRef = randomStringByKotlinRandom(32))
            val stopLoss = entry.copy(quantity = -entry.quantity, orderType = OrderType.Stop(stopLossPrice), tif = TimeInForce.GTC, orderRef = randomStringByKotlinRandom(32))

            // The trade and its order texts are stored before placement, keyed by the order refs.
            CreateTradeAndOrderCmd(
                findOrCreateStrategy = {
                    FindOrCreateStrategyCmd({ it.ident.eq(STRATEGY_IDENT) }, { it.ident = STRATEGY_IDENT }, STRATEGY_NAME, "autocreated ${now()}").execute().strategy
                },
                findOrCreateTrade = {
                    FindOrCreateTradeCmd(null, { t -> t.name = TRADE_NAME }, it, TRADE_NAME, autoClean = true, description = "autocreated ${now()}").execute().trade
                },
                orders = arrayOf(entry, takeProfit, stopLoss).map { it.orderRef!! to OrderTextFormat.format(it) }.toTypedArray(),
                account = desk.accountNumber,
            ).execute()

            // A null status keeps Running, while the messages track progress.
            report(null, StrategyMessage.PlacingOrder)
            // The entry is the parent and both exits form one OCA group beneath it, so a fill of
            // one exit cancels the other.
            val placed = orderManager.place(OrderTree.Single(entry, listOf(OrderTree.oca(takeProfit, stopLoss))), desk.accountNumber, transmit)
            report(null, StrategyMessage.OrderTransmitted(false, awaitingReadjustment = true))
            // Suspends until awaitEntryFill returns; the average fill price becomes the base for
            // the final exit prices.
            val realEntry = when (val filled = awaitEntryFill(orderManager, placed, entry, report, mutableAlerts)) {
                is Outcome.Ok -> filled.value.avgFillPrice.toDouble()
                is Outcome.Err -> {
                    // Errors for which isNotAnError holds are not shown; the status then stays
                    // Running and the finally block turns it into Idle.
                    if (!filled.error.isNotAnError()) report(StrategyStatus.Error, filled.error)
                    return@coroutineScope
                }
            }

            // Each child is replaced at the price derived from the real fill, or only checked when
            // that price is the same.
            suspend fun adjust(label: OrderLabel, child: Order, placedPrice: XBigNum, percent: Double, type: (XBigNum) -> OrderType) {
                val newPrice = increment.round(priceRelativeToPrice(size, realEntry, percent))
                // The rounded price computed from the mid is compared with the one from the real
                // fill; if both round to the same value, adjustChildOrder only checks the child's
                // state.
                when (val result = adjustChildOrder(orderManager, label, placedPrice.toDouble(), newPrice.toDouble(), placed.getState(child)) { child.copy(orderType = type(newPrice)) }) {
                    AdjustResult.NoChangeNeeded -> report(null, StrategyMessage.NoAdjustmentNeeded(label))
                    AdjustResult.Adjusted -> report(null, StrategyMessage.OrderReadjusted(label))
                    is AdjustResult.Failed -> report(StrategyStatus.Error, result.reason)
                }
            }
            // Take profit is handled before stop loss; a failure on the first still lets the
            // second run.
            adjust(OrderLabel.TAKE_PROFIT, takeProfit, takeProfitPrice, tp) { OrderType.Limit(it) }
            adjust(OrderLabel.STOP_LOSS, stopLoss, stopLossPrice, sl) { OrderType.Stop(it) }
            // Success is set only if no adjustment reported an Error; otherwise the message of the
            // last failure stays.
            mutableState.update { if (it.status == StrategyStatus.Error) it else it.copy(status = StrategyStatus.Success, message = StrategyMessage.TradeSetupFinished) }
        } catch (e: Exception) {
            // Since every Exception is caught, coroutine cancellation also lands here, is shown as
            // ExecutionFailed and is rethrown.
            mutableState.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.ExecutionFailed) }
            throw e
        } finally {
            if (mutableState.value.status == StrategyStatus.Running) mutableState.update { it.copy(status = StrategyStatus.Idle) }
        }
    }

    /**
     * Stop-loss problems get their own alert type; every other label goes into ProtectionInactive
     * together with the label.
     */
    private fun childOrderAlert(order: OrderLabel, event: OrderEvent, brokerReason: String? = null): StrategyAlert =
        if (order == OrderLabel.STOP_LOSS) StrategyAlert.StopLossInactive(event, brokerReason)
        else StrategyAlert.ProtectionInactive(order, event, brokerReason)

    // Ersetzt eine Kind-Order durch [buildUpdated], sobald sie aktiv ist; bei unverändertem
    // Preis wird nur ihr Zustand geprüft.
    private suspend fun adjustChildOrder(
        orderManager: IOrderManager,
        order: OrderLabel,
        oldPrice: Double,
        newPrice: Double,
        initialState: OrderState?,
        buildUpdated: () -> Order,
    ): AdjustResult {
        if (oldPrice == newPrice) {
            // A single state check: a null initial state, Pending, Filled and any other state
            // count as NoChangeNeeded here, unlike in the loop below.
            return when (val s = initialState?.let { orderManager.currentState(it) }) {
                is OrderState.Rejected -> {
                    // tryEmit never suspends; if collectors exist and the buffer is full, the
                    // alert is lost while Failed is still returned.
                    mutableAlerts.tryEmit(childOrderAlert(order, OrderEvent.REJECTED, s.reason))
                    AdjustResult.Failed(StrategyMessage.OrderRejected(order, s.reason))
                }
                is OrderState.Cancelled -> {
                    mutableAlerts.tryEmit(childOrderAlert(order, OrderEvent.CANCELLED))
                    AdjustResult.Failed(StrategyMessage.OrderCancelled(order))
                }
                is OrderState.NotFound -> AdjustResult.Failed(StrategyMessage.OrderNotFound(order))
                else -> AdjustResult.NoChangeNeeded
            }
        }

        var current = initialState
        var replaced = false
        // Each pass re-reads the state, so the loop ends only with a failure or with an active
        // state seen after the replace was sent.
        while (true) {
            current = current?.let { orderManager.currentState(it) }
            when (val s = current) {
                // Reached at once when initialState is null, and whenever the order manager
                // returns no current state.
                null -> return AdjustResult.Failed(IncomeTradeMessage.NoOrderStatus(order))
                is OrderState.NotFound -> return AdjustResult.Failed(StrategyMessage.OrderNotFound(order))
                is OrderState.Rejected -> {
                    mutableAlerts.tryEmit(childOrderAlert(order, OrderEvent.REJECTED, s.reason))
                    // A rejection after the replace is reported as ReplaceRejected, which tells it
                    // apart from a rejection of the original child.
                    return AdjustResult.Failed(
                        if (replaced) IncomeTradeMessage.ReplaceRejected(order, s.reason)
                        else StrategyMessage.OrderRejected(order, s.reason)
                    )
                }
                is OrderState.NotTransmitted -> return AdjustResult.Failed(IncomeTradeMessage.OrderNotTransmitted(order))
                is OrderState.Filled -> return AdjustResult.Failed(IncomeTradeMessage.OrderAlreadyFilled(order))
                is OrderState.Cancelled -> {
                    mutableAlerts.tryEmit(childOrderAlert(order, OrderEvent.CANCELLED))
                    return AdjustResult.Failed(StrategyMessage.OrderCancelled(order))
                }
                is OrderState.PartiallyCancelled -> return AdjustResult.Failed(IncomeTradeMessage.OrderPartiallyCancelled(order))
                is OrderState.PartiallyFilled -> return AdjustResult.Failed(IncomeTradeMessage.OrderPartiallyFilled(order))
                // Auf das Ende des Wartezustands warten, dann erneut prüfen
                is OrderState.Pending -> current = orderManager.stateFlow(s).first { it !is OrderState.Pending }
                is OrderState.Held, is OrderState.Submitted -> {
                    // After a replace, an active state on the next pass counts as Adjusted;
                    // without the replaced flag each pass would send another replace.
                    if (replaced) return AdjustResult.Adjusted
                    // replace returns the new state, which the next pass refreshes before checking
                    // it.
                    current = orderManager.replace(s as OrderState.Active, buildUpdated())
                    replaced = true
                }
            }
        }
    }

    /**
     * Result of adjustChildOrder; only Failed carries a message, which adjust reports with Error
     * status.
     */
    private sealed interface AdjustResult {
        data object NoChangeNeeded : AdjustResult
        data object Adjusted : AdjustResult
        data class Failed(val reason: StrategyMessage) : AdjustResult
    }

    /**
     * Result of determineSpread; the short-then-long order of contracts is what placeOrder
     * compares against expectedContracts.
     */
    private data class SelectedSpread(val shortPut: Option, val longPut: Option, val size: Int) {
        val contracts: List<Option> get() = listOf(shortPut, longPut)
        val symbol: String get() = "${shortPut.symbol} / ${longPut.symbol}"
    }

    /**
     * STRATEGY_IDENT is the key used in placeOrder to find or create the stored strategy record.
     */
    companion object {
        // Stabiler Bezeichner der Strategie
        const val STRATEGY_IDENT = "income"

        // Anzeigename der Strategie
        const val STRATEGY_NAME = "Income-Trade"

        /**
         * Serves as the stored trade name and as the prefix of log lines.
         */
        private const val TRADE_NAME = STRATEGY_NAME

        /**
         * Upper bound for waiting on the combo's bid and ask before the entry is built.
         */
        private val COMBO_QUOTE_TIMEOUT = 1.toDuration(DurationUnit.MINUTES)
    }
}
