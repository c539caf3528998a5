/*
 * Picks a put option on the underlying that expires on the current New York date, choosing the one
 * whose premium is closest to the middle of the target range, and publishes a checklist state and
 * order preview through a state flow. The preview path runs skipPreConditions, then
 * determineAndPublishPreview, then determineOption, which chains loadSpotPrice and findBestOption.
 * placeOrder either reuses the cached lastDetermined selection or recomputes it. It then builds a
 * short entry with a stop loss and a conditional time-exit as OCA children, places and records
 * them, waits for the entry fill and finally re-prices the stop loss. All progress, errors and
 * previews go into _state, and order problems are also pushed as alerts.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.okOr
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.switchTimeZone
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderCondition
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.common.contract.PriceTrigger
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.TrackedOrders
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.observe.Confidence
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.strategy.state.ChecklistStep
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepKey
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.OrderPreview
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.toStrategyMessage

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

import kotlin.math.abs


/**
 * Strategie **„0DTE Closing Put"** — verkauft innerhalb von [validTimeNY] eine am selben Tag
 * verfallende OTM-Put-Option auf den [underlying], deren Prämie in [targetPriceRange] liegt.
 * Zum Entry gehören ein Stop Loss relativ zur Prämie ([sl]) und ein Time-Exit ab 15:50 New Yorker
 * Zeit, falls der Basiswert unter dem Strike notiert; beide als OCA-Gruppe.
 */
class ZeroDTEClosingPutStrategy(
    var underlying: Underlying = Index.SPX,
    /** Trading-Class der Optionen. */
    var tradingClass: String = "SPXW",
    var validDays: List<DayOfWeek> = listOf(DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY),
    /** Gültigkeitsfenster in New Yorker Ortszeit. */
    var validTimeNY: ClosedRange<LocalTime> = LocalTime(14, 20)..LocalTime(14, 40),
    /** Ziel-Prämienspanne pro Kontrakt. */
    val targetPriceRange: ClosedRange<Double> = 1.60..2.00,
    /** Stop Loss relativ zur Prämie. */
    val sl: Double = -0.50,
    /** Schwelle für den Rate-of-Change-Filter. */
    val rocThreshold: Double = -2.0,
) {

    /**
     * Identifiers saveTrade uses to look up or create the strategy record (matched by ident) and
     * the trade record (by name) that the orders are filed under.
     */
    companion object {
        private const val TRADE_NAME = "CP SPX"
        private const val STRATEGY_NAME = "Closing Put"
        private const val STRATEGY_IDENT = "closing_put"
    }

    // --- Checkliste ---

    /** Handelstag / Zeitfenster. */
    val stepWeekdayTime = ChecklistStep(ChecklistStepKey.WEEKDAY_TIME_WINDOW)
    /** Rate-of-Change-Filter (ROC10). */
    val stepRoc10 = ChecklistStep(ChecklistStepKey.ROC10_FILTER)
    /** Optionskontrakt bestimmen. */
    val stepOption = ChecklistStep(ChecklistStepKey.OPTION_CONTRACT)

    /**
     * The step list keeps a fixed order: weekday/time, ROC10, option. setStep and resetSteps
     * address the same ChecklistStep instances declared above.
     */
    private val _state = MutableStateFlow(
        ChecklistStrategyState(
            steps = listOf(stepWeekdayTime, stepRoc10, stepOption),
        )
    )
    /**
     * Exposed as the same mutable flow object as _state, so outside code can also write to it.
     */
    val state: MutableStateFlow<ChecklistStrategyState> = _state
    /**
     * tryEmit never suspends. If subscribers lag and the 8 extra slots are full, the alert is
     * dropped. With no subscribers at all, it is discarded at once.
     */
    private val _alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)
    val alerts: MutableSharedFlow<StrategyAlert> = _alerts

    /**
     * Cleared at the start of each preview run and set only on a successful selection, or by
     * placeOrder when the contract differs from the expected one. placeOrder reads it only when
     * reuseLastDetermination is true.
     */
    internal var lastDetermined: SelectedOption? = null

    /** Gültigkeitsfenster in der konfigurierten lokalen Zeitzone. */
    val validTimeLocal: ClosedRange<LocalTime>
        get() = validTimeNY.switchTimeZone(
            newYorkTimezone, PreConfiguration.state.value.timezone
        )

    /**
     * Starts a fresh run with all steps reset and the preconditions flagged as ignored, then goes
     * straight to contract selection. The finally block returns the status to Idle even if
     * selection throws or is cancelled.
     */
    suspend fun skipPreConditions(market: Market) {
        _state.update { it.resetSteps().copy(status = StrategyStatus.Running, message = null, ignored = true) }
        try {
            determineAndPublishPreview(market)
        } finally {
            _state.update { it.copy(status = StrategyStatus.Idle) }
        }
    }

    /**
     * Replaces the status of a single step inside the current state atomically via update.
     */
    internal fun setStep(step: ChecklistStep, status: ChecklistStepStatus) {
        _state.update { it.updateStep(step, status) }
    }

    /**
     * Returns the Unit of the state update, which lets placeOrder use it directly as the value of
     * its early return.
     */
    fun reportAccountNotTradable() =
            _state.update {s -> s.copy( 
                status = StrategyStatus.Error,
                message = StrategyMessage.AccountNotTradable,
            ) }

    /**
     * A missing price entry, or one without a price, becomes Err(NoSpotPrice) instead of null.
     */
    internal suspend fun loadSpotPrice(market: Market): Outcome<XBigNum, StrategyMessage> =
        market.prices.getPrice(underlying)?.price.okOr { StrategyMessage.NoSpotPrice(underlying.symbol) }

    /**
     * Returns Err(NoMarketData) when the market has no catalog. Otherwise it searches puts of the
     * configured trading class for the given expiry around the spot price and hands them to
     * findOptionByPrice sorted by ascending strike.
     */
    internal suspend fun findBestOption(
        market: Market,
        expiry: LocalDate,
        spotPrice: XBigNum,
    ): Outcome<SelectedOption, StrategyMessage> {
        val catalog = market.catalog ?: return Err(StrategyMessage.NoMarketData(underlying.symbol, true))
        val otmPuts = catalog.searchOptions(
            underlying, expiry,
            spot = spotPrice,
            right = Right.PUT,
            tradingClass = tradingClass,
        ).sortedBy { it.strike }
        // Gesucht wird die Option, deren Prämie der Mitte der Zielspanne am nächsten liegt.
        val mid = (targetPriceRange.start + targetPriceRange.endInclusive) / 2
        // With the default range 1.60..2.00, the search aims at a premium of 1.80 and is bounded
        // by the range.
        val result = findOptionByPrice(market.prices, otmPuts, mid, targetPriceRange)
        val notFound = StrategyMessage.NoOptionInPriceRange(
            targetPriceRange.start.toString(),
            targetPriceRange.endInclusive.toString(),
        )
        // A match with UNCERTAIN confidence is treated exactly like no match and yields
        // NoOptionInPriceRange with the range bounds as text.
        if (result == null || result.confidence == Confidence.UNCERTAIN) {
            return Err(notFound)
        }
        val option = result.best
        val price = result.value
        // The tick size of the chosen contract is kept so stop prices can later be rounded to a
        // valid increment.
        val increment = catalog.getTickSize(result.best)
        return Ok(SelectedOption(option, price, increment))
    }

    /**
     * Uses today's date in New York as the expiry, which makes the search same-day expiry only. A
     * spot-price failure short-circuits before any catalog lookup.
     */
    private suspend fun determineOption(market: Market): Outcome<SelectedOption, StrategyMessage> {
        val spotPrice = loadSpotPrice(market).getOrElse { return Err(it) }
        return findBestOption(market, today(newYorkTimezone), spotPrice)
    }

    /**
     * Builds human-readable lines for the preview. The stop-loss percentage is abs(sl)·100 with no
     * decimals, so the default -0.50 prints as 50 %. contractChanged marks a preview that replaced
     * a differently expected contract.
     */
    internal fun buildPreview(selected: SelectedOption, contractChanged: Boolean = false): OrderPreview =
        OrderPreview(
            listOf(selected.option),
            listOf(
                "Entry: Verkauf ${selected.option.symbol} als Market-Order über IB-Algo „Adaptive“ (urgent)",
                "Stop Loss: Stop-Order bei ${"%.0f".format(abs(sl) * 100)} % der Prämieneinnahme (wird nach der Ausführung auf den tatsächlichen Einstiegspreis readjustiert)",
                "Time-Exit: Market-Order ab 15:50 $newYorkTimezone, falls ${underlying.symbol} unter dem Strike ${selected.option.strike.toMinScale()} notiert (OCA mit dem Stop Loss)",
            ),
            contractChanged = contractChanged,
        )

    /**
     * Only MarketDataNotAvailableException is turned into a message here; any other exception
     * propagates to the caller, for example to skipPreConditions.
     */
    internal suspend fun determineAndPublishPreview(market: Market) {
        _state.update { it.copy(message = StrategyMessage.DeterminingContracts(false)) }
        lastDetermined = null
        val result: Outcome<SelectedOption, StrategyMessage> = try {
            determineOption(market)
        } catch (e: MarketDataNotAvailableException) {
            logger.warn(e) { "0DTE Closing Put: Marktdaten-Abo für die API fehlt" }
            Err(e.toStrategyMessage(underlying.symbol))
        }
        // On failure the option step shows the error, the message is set and any old preview is
        // removed, so no stale contract stays visible.
        val selected = result.getOrElse { msg ->
            setStep(stepOption, ChecklistStepStatus.Error(msg))
            _state.update { it.copy(message = msg, orderPreview = null) }
            return
        }
        lastDetermined = selected
        setStep(stepOption, ChecklistStepStatus.Success(StrategyMessage.ContractConfirmed(selected.option.symbol)))
        _state.update { it.copy(message = StrategyMessage.CanPlaceTrade, orderPreview = buildPreview(selected)) }
    }

    /**
     * Derives three orders from one selection. slPrice comes from priceRelativeToPrice using the
     * negative size (a short position), the quoted premium and sl. Each order gets its own random
     * 32-character reference so the orders can be told apart when they are saved and tracked.
     */
    internal fun buildOrders(selected: SelectedOption, size: Int): OrderSetup {
        val (option, optionPrice, priceIncrement) = selected
        val slPrice = priceRelativeToPrice(-size, optionPrice, sl)
        val ident1 = randomStringByKotlinRandom(32)
        val ident2 = randomStringByKotlinRandom(32)
        val ident3 = randomStringByKotlinRandom(32)
        // The entry sells size contracts at market through the urgent Adaptive algo.
        val entryOrder = Order(
            option,
            -size.toXBigNum(),
            OrderType.Market,
            algoStrategy = AlgoStrategy.Adaptive(AlgoStrategy.Adaptive.Priority.URGENT),
            orderRef = ident1,
        )
        // The stop loss buys back the same quantity. Only its trigger price is rounded to the tick
        // size, while the unrounded slPrice is kept in the setup for later comparison.
        val stopLossOrder = entryOrder.copy(
            quantity = -entryOrder.quantity,
            orderType = OrderType.Stop(priceIncrement.round(slPrice)),
            algoStrategy = null,
            orderRef = ident2,
        )
        // Time-Exit nur nach 15:50 New Yorker Zeit und wenn der Basiswert unter dem Strike liegt.
        val timeExitOrder = entryOrder.copy(
            quantity = -entryOrder.quantity,
            orderType = OrderType.Market,
            algoStrategy = null,
            orderRef = ident3,
            conditions = listOf(
                OrderCondition.TimeAfter(option.expiration.atTime(15, 50, 0, 0).toInstant(newYorkTimezone)),
                OrderCondition.PriceBelow(option.strike, underlying, PriceTrigger.LAST),
            ),
        )
        // The price increment travels with the setup so readjustStopLoss can round the new stop
        // price the same way.
        return OrderSetup(entryOrder, stopLossOrder, timeExitOrder, slPrice, priceIncrement)
    }

    /**
     * The strategy lambda runs first, and its result is passed to the trade lambda. The three
     * orders are then stored under their references. The non-null assertions hold because
     * buildOrders always sets orderRef.
     */
    internal fun saveTrade(setup: OrderSetup, accountId: String?) {
        val (entryOrder, stopLossOrder, timeExitOrder) = setup
        CreateTradeAndOrderCmd(
            {
                FindOrCreateStrategyCmd(
                    { it.ident.eq(STRATEGY_IDENT) },
                    { it.ident = STRATEGY_IDENT },
                    STRATEGY_NAME,
                    "autocreated ${now()}",
                ).execute().strategy
            },
            { strategy ->
                FindOrCreateTradeCmd(
                    null,
                    { it.name = TRADE_NAME },
                    strategy,
                    TRADE_NAME,
                    true,
                    "autocreated ${now()}",
                ).execute().trade
            },
            arrayOf(
                entryOrder.orderRef!! to OrderTextFormat.format(entryOrder),
                stopLossOrder.orderRef!! to OrderTextFormat.format(stopLossOrder),
                timeExitOrder.orderRef!! to OrderTextFormat.format(timeExitOrder),
            ),
            accountId,
        ).execute()
    }

    /**
     * Fails immediately if the tracked orders have no state for the entry or report NotFound.
     * Otherwise it suspends until the entry's state flow emits Filled, NotTransmitted, Rejected or
     * Cancelled, with no timeout.
     */
    internal suspend fun awaitEntry(
        orderManager: IOrderManager,
        placeOrders: TrackedOrders,
        entryOrder: Order,
    ): Outcome<OrderState.Filled, StrategyMessage> {
        val placed = placeOrders.getState(entryOrder)
        if (placed == null || placed is OrderState.NotFound) {
            return Err(StrategyMessage.EntryOrderNotTransmitted)
        }
        val entryState = orderManager.stateFlow(placed).first {
            it is OrderState.Filled || it is OrderState.NotTransmitted || it is OrderState.Rejected || it is OrderState.Cancelled
        }
        return when (entryState) {
            is OrderState.Filled -> Ok(entryState)
            is OrderState.NotTransmitted -> Err(StrategyMessage.EntryOrderNotTransmitted)
            is OrderState.Rejected -> {
                // A rejection is reported twice: as an alert with the broker reason and as the
                // returned error message.
                _alerts.tryEmit(StrategyAlert.EntryFailed(OrderEvent.REJECTED, entryState.reason))
                Err(StrategyMessage.OrderRejected(OrderLabel.ENTRY, entryState.reason))
            }
            is OrderState.Cancelled -> Err(StrategyMessage.OrderCancelled(OrderLabel.ENTRY))
            else -> Err(StrategyMessage.UnexpectedOrderState(OrderLabel.ENTRY, entryState.toString()))
        }
    }

    /** Setzt den Stop Loss auf Basis des tatsächlichen Füllpreises neu. */
    internal suspend fun readjustStopLoss(
        orderManager: IOrderManager,
        placeOrders: TrackedOrders,
        filled: OrderState.Filled,
        setup: OrderSetup,
        size: Int,
    ) {
        // Recomputes the stop from the average fill price. For example, if the preview premium was
        // 1.80 but the fill was 1.85, the new value differs and the order is replaced.
        val newSlPrice = priceRelativeToPrice(-size, filled.avgFillPrice.toDouble(), sl)
        // Reads a single snapshot of the stop-loss state; a cancelled or rejected stop leaves the
        // position without that protection, so it sets Error and raises an alert.
        when (val slState = placeOrders.getState(setup.stopLossOrder)) {
            is OrderState.Cancelled -> {
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.OrderCancelled(OrderLabel.STOP_LOSS),
                    )
                }
                _alerts.tryEmit(StrategyAlert.StopLossInactive(OrderEvent.CANCELLED))
            }
            is OrderState.Rejected -> {
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.OrderRejected(OrderLabel.STOP_LOSS, slState.reason),
                    )
                }
                _alerts.tryEmit(StrategyAlert.StopLossInactive(OrderEvent.REJECTED, slState.reason))
            }
            is OrderState.Active -> {
                // Compares the unrounded prices with exact double equality, so a fill at exactly
                // the previewed premium skips the replace.
                if (setup.slPrice == newSlPrice) {
                    _state.update { it.copy(message = StrategyMessage.NoStopLossAdjustmentNeeded) }
                    return
                }
                // Only the order type changes. Quantity, contract and orderRef stay those of the
                // original stop loss, so the replacement keeps the same reference.
                val updatedSl = setup.stopLossOrder.copy(
                    orderType = OrderType.Stop(setup.priceIncrement.round(newSlPrice)),
                )
                orderManager.replace(slState, updatedSl)
                _state.update { it.copy(message = StrategyMessage.StopLossReadjusted) }
            }
            else -> {
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.UnexpectedOrderState(OrderLabel.STOP_LOSS, slState.toString()),
                    )
                }
            }
        }
    }

    /**
     * Runs in a coroutineScope so each failure path can leave with return@coroutineScope after
     * writing an Error status. Order matters: select, check the expected contract, build, place,
     * save the trade, then wait for the fill and readjust only when transmit is true.
     */
    suspend fun placeOrder(
        desk: Desk,
        size: Int,
        transmit: Boolean,
        expectedContract: Option? = null,
        reuseLastDetermination: Boolean = false,
    ) {
        coroutineScope {
            val market = desk.market
            // When reuse is requested but nothing is cached, it falls back to a fresh spot price
            // and option search.
            val selected = lastDetermined?.takeIf { reuseLastDetermination } ?: run {
                val spotPrice = loadSpotPrice(market).getOrElse { msg ->
                    _state.update { it.copy(status = StrategyStatus.Error, message = msg) }
                    return@coroutineScope
                }
                findBestOption(market, today(newYorkTimezone), spotPrice).getOrElse { msg ->
                    _state.update { it.copy(status = StrategyStatus.Error, message = msg) }
                    return@coroutineScope
                }
            }
            // Weicht der Kontrakt vom erwarteten ab, wird nur die Vorschau aktualisiert.
            if (expectedContract != null && selected.option != expectedContract) {
                // Caching the new selection lets a follow-up call with reuseLastDetermination
                // place exactly the contract the updated preview shows.
                lastDetermined = selected
                _state.update { it.copy(orderPreview = buildPreview(selected, true)) }
                return@coroutineScope
            }
            val setup = buildOrders(selected, size)
            // Without an order manager the account is reported as not tradable, and nothing is
            // placed or saved.
            val orderManager = desk.orders ?: return@coroutineScope reportAccountNotTradable()
            val placeOrders = orderManager.place(setup.orderTree, desk.accountNumber, transmit)
            // The trade record is written right after placement, including when the orders are not
            // transmitted.
            saveTrade(setup, desk.accountNumber)
            // Untransmitted orders are not awaited, so the stop loss keeps its preview-based
            // price.
            if (!transmit) return@coroutineScope
            val filled = awaitEntry(orderManager, placeOrders, setup.entryOrder).getOrElse { msg ->
                _state.update { it.copy(status = StrategyStatus.Error, message = msg) }
                return@coroutineScope
            }
            readjustStopLoss(orderManager, placeOrders, filled, setup, size)
        }
    }

    /**
     * Holds everything placement and readjustment need. slPrice is the unrounded stop value, and
     * priceIncrement rounds any later stop price.
     */
    internal data class OrderSetup(
        val entryOrder: Order,
        val stopLossOrder: Order,
        val timeExitOrder: Order,
        val slPrice: Double,
        val priceIncrement: PriceIncrement,
    ) {
        /** Entry mit Stop Loss und Time-Exit als OCA-Gruppe. */
        val orderTree: OrderTree
            get() = OrderTree.Single(entryOrder, listOf(OrderTree.oca(stopLossOrder, timeExitOrder)))
    }

    /**
     * buildOrders destructures this in declaration order (option, price, increment), so reordering
     * the fields changes which values it receives.
     */
    internal data class SelectedOption(
        val option: Option,
        val price: Double,
        val priceIncrement: PriceIncrement,
    )

}
