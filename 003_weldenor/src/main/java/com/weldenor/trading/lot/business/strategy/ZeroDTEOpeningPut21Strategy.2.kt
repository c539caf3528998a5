/*
 * Runs a checklist-driven strategy that sells a put on the underlying, expiring on the same New
 * York day. A precheck tests the weekday and time window and the rise since the 9:30 session open,
 * then picks the put whose price lies nearest the middle of the target range. Results go into one
 * StateFlow of ChecklistStrategyState, which every method updates, and order failures also go out
 * as StrategyAlert events. placeOrder reuses the option found by the precheck or searches again,
 * then sends an entry with an OCA pair of stop loss and time exit. It waits for the fill,
 * re-prices the stop loss and persists the trade, with lastDetermined carrying the chosen option
 * from the precheck to the order call.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.CandleRequest
import com.weldenor.trading.common.contract.CandleSize
import com.weldenor.trading.common.contract.IOrderManager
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
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.TrackedOrders
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.observe.Confidence
import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.switchTimeZone
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.entity.StrategyDB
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

import kotlin.math.abs
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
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

/**
 * The constructor values configure each run. validTimeNY is an inclusive window in New York time,
 * 10:20 to 10:40 by default. minMoveUp is the least rise of the spot price over the session open
 * price. targetPriceRange bounds the option price that is searched for. sl is the factor handed to
 * priceRelativeToPrice for the stop level, and its default of -1.0 shows as 100 % in the preview
 * text.
 */
class ZeroDTEOpeningPut21Strategy(
    var underlying: Underlying = Stock.SPY,
    var tradingClass: String = "SPY",
    var validDays: List<DayOfWeek> = listOf(
        DayOfWeek.MONDAY,
        DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY,
        DayOfWeek.FRIDAY,
    ),
    var validTimeNY: ClosedRange<LocalTime> = LocalTime(10, 20)..LocalTime(10, 40),
    var minMoveUp: Double = 0.0,
    var startMoveUp: LocalTime = LocalTime(9, 30),
    val targetPriceRange: ClosedRange<Double> = 0.55..0.85,
    val sl: Double = -1.0,
) {
    /**
     * The same three instances go into the initial state and are later passed to setStep to
     * address their entries in that state.
     */
    val stepWeekdayTime = ChecklistStep(ChecklistStepKey.WEEKDAY_TIME_WINDOW)
    val stepMoveUp = ChecklistStep(ChecklistStepKey.MARKET_CONDITION)
    val stepOption = ChecklistStep(ChecklistStepKey.OPTION_CONTRACT)

    /**
     * Every method writes this state only through update, which re-runs its lambda if another
     * writer changed the value in between.
     */
    private val _state = MutableStateFlow(
        ChecklistStrategyState(steps = listOf(stepWeekdayTime, stepMoveUp, stepOption)),
    )
    val state: StateFlow<ChecklistStrategyState> = _state

    /**
     * tryEmit never suspends. With no collector an alert is dropped, and up to eight alerts can
     * wait for slow collectors before tryEmit returns false and the alert is lost.
     */
    private val _alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)
    val alerts: SharedFlow<StrategyAlert> = _alerts

    /**
     * Converts the New York window into the timezone from PreConfiguration for the
     * OutsideTimeWindow message. The cast requires that configuration to hold a ConfigState,
     * otherwise it throws ClassCastException.
     */
    val validTimeLocal
        get() = validTimeNY.switchTimeZone(
            newYorkTimezone,
            (PreConfiguration.state.value as PreConfiguration.ConfigState).timezone,
        )

    val startMoveUpLocal
        get() = startMoveUp.switchTimeZone(newYorkTimezone)

    /**
     * Überspringt die Prüfung von Wochentag/Uhrzeit und Marktbedingung: Es wird nur der Kontrakt
     * ermittelt, sofern nicht bereits ein bestätigter Kontrakt ([confirmedContract]) vorliegt.
     */
    suspend fun skipPreConditions(
        market: Market,
        confirmedContract: Option? = null,
        optionSearchRetries: Int = 0,
    ) {
        // ignored = true marks a run without prechecks. resetSteps clears earlier results, and the
        // weekday and market steps stay in that reset state because they are not evaluated here.
        _state.update { it.resetSteps().copy(status = StrategyStatus.Running, message = null, ignored = true) }
        try {
            // A contract the caller has already confirmed is reported as success without any
            // market query. Otherwise the option search runs and publishes its preview.
            if (confirmedContract != null) {
                setStep(stepOption, ChecklistStepStatus.Success(StrategyMessage.ContractConfirmed(confirmedContract.symbol)))
            } else {
                determineAndPublishPreview(market, optionSearchRetries)
            }
        } finally {
            // Der Status bleibt auch bei einem Abbruch nicht auf [Running].
            _state.update { it.copy(status = StrategyStatus.Idle) }
        }
    }

    /** Ersetzt den Zustand eines einzelnen Steps. */
    internal fun setStep(
        step: ChecklistStep,
        status: ChecklistStepStatus,
    ) = _state.update { it.updateStep(step, status) }

    /** Meldet, dass das Konto nicht handelbar ist. */
    fun reportAccountNotTradable() {
        // Only status and message change, so steps and any published preview stay as they were.
        _state.update {
            it.copy(status = StrategyStatus.Error, message = StrategyMessage.AccountNotTradable)
        }
    }

    /**
     * Prüft Wochentag/Uhrzeit und die Marktbedingung (Anstieg seit Sessionbeginn) und ermittelt bei
     * Erfolg den Kontrakt, sofern nicht bereits ein bestätigter Kontrakt ([confirmedContract]) vorliegt.
     */
    suspend fun checkPreConditions(
        market: Market,
        confirmedContract: Option? = null,
        optionSearchRetries: Int = 0,
    ) {
        // coroutineScope ties the run to the caller's cancellation, so a cancel during the retry
        // delay in determineOption lands in the finally block below.
        coroutineScope {
            _state.update {
                it.resetSteps().copy(
                    status = StrategyStatus.Running,
                    message = StrategyMessage.StartingPrecheck,
                )
            }
            // [finally] setzt den Status auch bei einer Exception wieder auf [Idle].
            try {
                // The weekday is tested before the time, so on a Saturday the step reports
                // InvalidWeekday even inside 10:20-10:40. Both tests use the current New York date
                // and time, not the local clock.
                val weekdayTimeStatus = if (!validDays.contains(today(newYorkTimezone).dayOfWeek)) {
                    ChecklistStepStatus.Error(
                        StrategyMessage.InvalidWeekday,
                    )
                } else if (!validTimeNY.contains(now(newYorkTimezone).time)) {
                    ChecklistStepStatus.Error(
                        StrategyMessage.OutsideTimeWindow(
                            newYorkTimezone.toString(),
                            "${validTimeNY.start}-${validTimeNY.endInclusive}",
                            (PreConfiguration.state.value as PreConfiguration.ConfigState).timezone.toString(),
                            "${validTimeLocal.start}-${validTimeLocal.endInclusive}",
                        ),
                    )
                } else {
                    ChecklistStepStatus.Success(StrategyMessage.WeekdayTimeWindowOk)
                }
                setStep(stepWeekdayTime, weekdayTimeStatus)

                // The market step is evaluated even when the weekday step failed, so the checklist
                // shows both results. Each early exit returns its own Error from the run block.
                val moveUpStatus = run {
                    // Before 9:30 New York no opening candle exists yet, so the check stops with
                    // SessionNotOpened.
                    if (now(newYorkTimezone).time < sessionOpenNY) {
                        return@run ChecklistStepStatus.Error(StrategyMessage.SessionNotOpened)
                    }
                    // A null price becomes NoSpotPrice. A MarketDataNotAvailableException is
                    // logged and turned into a message, so it does not end the precheck.
                    val currentPrice = try {
                        market.prices.getPrice(underlying)?.price?.toDouble()
                            ?: return@run ChecklistStepStatus.Error(StrategyMessage.NoSpotPrice(underlying.symbol))
                    } catch (e: MarketDataNotAvailableException) {
                        logger.warn(e) { "0DTE Opening Put: keine Live-Marktdaten für ${underlying.symbol}" }
                        return@run ChecklistStepStatus.Error(e.toStrategyMessage(underlying.symbol))
                    }
                    // The opening price comes from the 30-minute candle that starts exactly at
                    // today's 9:30 New York instant. find uses exact equality of start times, so
                    // if no candle has that start the result is NoHistoricalData.
                    val sessionOpenStart = today(newYorkTimezone).atTime(sessionOpenNY).toInstant(newYorkTimezone)
                    val candle = market.prices.getCandles(
                        CandleRequest(underlying, CandleSize.M30, sessionOpenStart, now(), true),
                    ).find { it.start == sessionOpenStart }
                    val sessionOpen = candle?.open?.toDouble()
                        ?: return@run ChecklistStepStatus.Error(StrategyMessage.NoHistoricalData)
                    // Example: a spot of 452.10 and an opening price of 451.80 give a move of
                    // 0.30, which passes with the default minMoveUp of 0.0. With that default an
                    // unchanged price also passes, while any fall below the open fails.
                    if ((currentPrice - sessionOpen) < minMoveUp) {
                        ChecklistStepStatus.Error(StrategyMessage.MarketConditionMet(false))
                    } else {
                        ChecklistStepStatus.Success(StrategyMessage.MarketConditionMet(true))
                    }
                }
                setStep(stepMoveUp, moveUpStatus)

                // Die Kontraktfindung entfällt, wenn Wochentag/Uhrzeit oder Marktbedingung nicht erfüllt sind.
                if (weekdayTimeStatus !is ChecklistStepStatus.Error && moveUpStatus !is ChecklistStepStatus.Error) {
                    if (confirmedContract != null) {
                        setStep(
                            stepOption,
                            ChecklistStepStatus.Success(StrategyMessage.ContractConfirmed(confirmedContract.symbol)),
                        )
                    } else {
                        determineAndPublishPreview(market, optionSearchRetries)
                    }
                }

                // The final message is derived from the state after all steps. canPlaceOrder comes
                // first, then the list of failed step keys, and PreconditionsNotMet covers the
                // remaining case.
                _state.update { st ->
                    val failed = st.failedStepKeys
                    val msg = when {
                        st.canPlaceOrder -> StrategyMessage.PrecheckSuccess
                        failed.isNotEmpty() -> StrategyMessage.PrecheckFailed(failed)
                        else -> StrategyMessage.PreconditionsNotMet
                    }
                    st.copy(status = StrategyStatus.Idle, message = msg)
                }
            } finally {
                // On the normal path the update above has already set Idle, so nothing is written
                // again and the final message is kept.
                if (_state.value.status == StrategyStatus.Running) {
                    _state.update { it.copy(status = StrategyStatus.Idle) }
                }
            }
        }
    }

    /** Lädt den Underlying-Spotpreis. */
    internal suspend fun loadSpotPrice(market: Market): Outcome<XBigNum, StrategyMessage> =
        market.prices.getPrice(underlying)?.price?.let { Ok(it) }
            ?: Err(StrategyMessage.NoSpotPrice(underlying.symbol))

    /**
     * Sucht unter den Puts zum Verfall [expiry] die Option, deren Preis möglichst nahe an der Mitte
     * von [targetPriceRange] liegt, und ermittelt deren Tick-Größe.
     */
    internal suspend fun findBestOption(
        market: Market,
        expiry: LocalDate,
        spotPrice: XBigNum,
    ): Outcome<SelectedOption, StrategyMessage> {
        // Without a catalog no option can be searched, so the result is NoMarketData for the
        // underlying.
        val catalog = market.catalog
            ?: return Err(StrategyMessage.NoMarketData(underlying.symbol, true))

        // Puts are searched for the given expiry and the configured trading class, with the spot
        // price passed to the catalog's search.
        val puts = catalog.searchOptions(underlying, expiry, spot = spotPrice, right = Right.PUT, tradingClass = tradingClass)

        val otmPuts = puts.sortedBy { it.strike }
        // The target price is the middle of targetPriceRange: with 0.55..0.85 that is 0.70. The
        // range itself is handed along as the allowed band.
        val result = market.prices.findOptionByPrice(otmPuts, (targetPriceRange.start + targetPriceRange.endInclusive) / 2, targetPriceRange)
        // A match with UNCERTAIN confidence is treated like no match, so the caller gets the same
        // NoOptionInPriceRange message with both bounds.
        return if (result == null || result.confidence == Confidence.UNCERTAIN) {
            Err(StrategyMessage.NoOptionInPriceRange(targetPriceRange.start.toString(), targetPriceRange.endInclusive.toString()))
        } else {
            // result.value is kept as the option price and later drives the stop-loss price. The
            // tick size from the catalog is used to round that stop.
            Ok(SelectedOption(result.best, result.value, catalog.getTickSize(result.best)))
        }
    }

    /**
     * Bestimmt die zu handelnde Option: lädt den Spotpreis und führt die Optionssuche aus - mit
     * [optionSearchRetries] Wiederholversuchen (je eine Minute Pause), wenn keine passende Option
     * gefunden wurde.
     */
    private suspend fun determineOption(
        market: Market,
        optionSearchRetries: Int = 0,
    ): Outcome<SelectedOption, StrategyMessage> {
        // Only an option-search error is retried, while a failing spot price returns at once.
        // Example: optionSearchRetries = 2 allows up to three searches and two one-minute pauses,
        // and the spot price is reloaded before each search.
        var attempt = 0
        while (true) {
            val spotPrice = when (val spot = loadSpotPrice(market)) {
                is Outcome.Ok -> spot.value
                is Outcome.Err -> return Err(spot.error)
            }
            // The expiry is today's New York date, so only same-day puts are considered.
            val result = findBestOption(market, today(newYorkTimezone), spotPrice)
            if (result is Outcome.Err && attempt < optionSearchRetries) {
                attempt++
                _state.update { it.copy(message = StrategyMessage.SpreadRetry(attempt, optionSearchRetries, false)) }
                delay(1.toDuration(DurationUnit.MINUTES))
                continue
            }
            return result
        }
    }

    /**
     * Baut den Order-Preview für eine gefundene Option: Entry (Market, Adaptive Urgent), Stop Loss
     * (wird nach Fill auf den tatsächlichen Fill-Preis neu gerechnet – hier nur informativ) und
     * Time-Exit (Market ab 15:50 New York, OCA mit Stop Loss, sofern unter Strike).
     */
    internal fun buildPreview(selected: SelectedOption, contractChanged: Boolean = false): OrderPreview {
        // Only text is produced here. contractChanged is set by placeOrder when the option found
        // differs from the expected contract.
        val option = selected.option
        return OrderPreview(
            contracts = listOf(option),
            orders = listOf(
                "Entry: Verkauf ${option.symbol} als Market-Order über IB-Algo „Adaptive“ (urgent)",
                "Stop Loss: Stop-Order bei ${"%.0f".format(abs(sl) * 100)} % der " +
                        "Prämieneinnahme (wird nach der Ausführung auf den tatsächlichen " +
                        "Einstiegspreis readjustiert)",
                "Time-Exit: Market-Order ab 15:50 $newYorkTimezone, falls ${underlying.symbol} " +
                        "unter dem Strike ${option.strike.toMinScale()} notiert (OCA mit dem Stop Loss)",
            ),
            contractChanged = contractChanged,
        )
    }

    /** Ermittelt die Option und liefert den Order-Preview dazu, ohne den Zustand zu verändern. */
    suspend fun buildOrderPreview(market: Market): Outcome<OrderPreview, StrategyMessage> =
        when (val outcome = try {
            // Runs without retries, so a preview request returns after one search. The
            // missing-subscription exception is mapped here as well.
            determineOption(market)
        } catch (e: MarketDataNotAvailableException) {
            Err(e.toStrategyMessage(underlying.symbol))
        }) {
            is Outcome.Ok -> Ok(buildPreview(outcome.value))
            is Outcome.Err -> Err(outcome.error)
        }

    /** Ermittelt den Kontrakt samt Preis und veröffentlicht den Preview im Zustand. */
    private suspend fun determineAndPublishPreview(
        market: Market,
        optionSearchRetries: Int = 0,
    ) {
        // lastDetermined is cleared before the search, so a failed search cannot leave an older
        // option for placeOrder to reuse.
        _state.update { it.copy(message = StrategyMessage.DeterminingContracts(false)) }
        lastDetermined = null
        val result = try {
            determineOption(market, optionSearchRetries)
        } catch (e: MarketDataNotAvailableException) {
            logger.warn(e) { "0DTE Opening Put: Marktdaten-Abo für die API fehlt" }
            Err(e.toStrategyMessage(underlying.symbol))
        }
        when (result) {
            is Outcome.Ok -> {
                val selected = result.value
                lastDetermined = selected
                // On success the step shows the option symbol, and lastDetermined and the preview
                // record the same selection.
                setStep(stepOption, ChecklistStepStatus.Success(StrategyMessage.Raw(selected.option.symbol)))
                _state.update { it.copy(message = StrategyMessage.CanPlaceTrade, orderPreview = buildPreview(selected)) }
            }
            is Outcome.Err -> {
                val msg = result.error
                // On failure the preview is cleared, so no earlier order plan stays next to the
                // error.
                setStep(stepOption, ChecklistStepStatus.Error(msg))
                _state.update { it.copy(message = msg, orderPreview = null) }
            }
        }
    }

    /** Ermittelte Option samt Preis und Tick-Größe. */
    internal data class SelectedOption(
        val option: Option,
        val price: Double,
        val priceIncrement: PriceIncrement,
    )

    /** Zuletzt ermittelte Option; wird bei jedem Ermittlungsstart zurückgesetzt. */
    internal var lastDetermined: SelectedOption? = null

    /** Orders für eine bestimmte Menge: Entry, Stop Loss und Time-Exit samt Stop-Loss-Preis und Tick-Größe. */
    internal data class OrderSetup(
        val entryOrder: Order,
        val stopLossOrder: Order,
        val timeExitOrder: Order,
        val slPrice: Double,
        val priceIncrement: PriceIncrement,
    ) {
        /** Order-Baum: Entry als Master, Stop-Loss und Time-Exit als OCA-Gruppe darunter. */
        val orderTree: OrderTree
            get() = OrderTree.Single(
                order = entryOrder,
                children = listOf(OrderTree.oca(stopLossOrder, timeExitOrder)),
            )
    }

    /**
     * Baut Entry-, Stop-Loss- und Time-Exit-Order für die angegebene Menge. Stop Loss und Time-Exit
     * schließen die Position in Gegenrichtung zur Entry-Order.
     */
    internal fun buildOrders(selected: SelectedOption, size: Int): OrderSetup {
        val option = selected.option
        val optionPrice = selected.price
        val priceIncrement = selected.priceIncrement
        // The stop price is computed from the planned option price, the negative size of the short
        // position and sl. It is kept unrounded in OrderSetup for the comparison in
        // readjustStopLoss, and only the order carries the tick-rounded value.
        val slPrice = priceRelativeToPrice(-size, optionPrice, sl)

        // The entry sells size contracts at market through the Adaptive algo with urgent priority.
        // Each order gets its own random 32-character orderRef, which saveTrade uses as the key.
        val entryOrder = Order(
            contract = option,
            quantity = -size.toXBigNum(),
            orderType = OrderType.Market,
            algoStrategy = AlgoStrategy.Adaptive(AlgoStrategy.Adaptive.Priority.URGENT),
            orderRef = randomStringByKotlinRandom(32),
        )
        // The stop loss copies the entry, negates the quantity to +size to buy the puts back, and
        // drops the algo.
        val stopLossOrder = entryOrder.copy(
            quantity = -entryOrder.quantity,
            orderType = OrderType.Stop(priceIncrement.round(slPrice)),
            algoStrategy = null,
            orderRef = randomStringByKotlinRandom(32),
        )
        // The time exit is a market buy of the same size. It carries two conditions: a time after
        // 15:50 New York on the option's expiry date, and a last price of the underlying below the
        // strike.
        val timeExitOrder = entryOrder.copy(
            quantity = -entryOrder.quantity,
            orderType = OrderType.Market,
            algoStrategy = null,
            orderRef = randomStringByKotlinRandom(32),
            conditions = listOf(
                OrderCondition.TimeAfter(option.expiration.atTime(15, 50, 0, 0).toInstant(newYorkTimezone)),
                OrderCondition.PriceBelow(option.strike, underlying, PriceTrigger.LAST),
            ),
        )
        // slPrice and priceIncrement travel with the orders, so readjustStopLoss works from the
        // planned values.
        return OrderSetup(entryOrder, stopLossOrder, timeExitOrder, slPrice, priceIncrement)
    }

    /**
     * Persists the trade. The strategy is looked up by STRATEGY_IDENT and created if missing, and
     * a trade named TRADE_NAME is found or created under it. Each order is stored as its orderRef
     * paired with a text rendering. The stop loss is written as built in setup, so its text shows
     * the planned price even after readjustStopLoss replaced the order.
     */
    internal fun saveTrade(
        setup: OrderSetup,
        accountId: String?,
    ) {
        val entryOrder = setup.entryOrder
        val stopLossOrder = setup.stopLossOrder
        val timeExitOrder = setup.timeExitOrder
        CreateTradeAndOrderCmd(
            findOrCreateStrategy = {
                FindOrCreateStrategyCmd(
                    queryFct = { it.ident.eq(STRATEGY_IDENT) },
                    createFct = { it.ident = STRATEGY_IDENT },
                    name = STRATEGY_NAME,
                    description = "autocreated ${now()}",
                ).execute().strategy
            },
            findOrCreateTrade = { strategy: StrategyDB ->
                FindOrCreateTradeCmd(
                    queryFct = null,
                    createFct = { it.name = TRADE_NAME },
                    strategy = strategy,
                    name = TRADE_NAME,
                    autoClean = true,
                    description = "autocreated ${now()}",
                ).execute().trade
            },
            orders = arrayOf(
                entryOrder.orderRef!! to OrderTextFormat.format(entryOrder),
                stopLossOrder.orderRef!! to OrderTextFormat.format(stopLossOrder),
                timeExitOrder.orderRef!! to OrderTextFormat.format(timeExitOrder),
            ),
            accountId,
        ).execute()
    }

    /** Wartet auf den Abschluss der Entry-Order, mapt auf einen Erfolg oder einen [StrategyMessage]-Fehler. */
    internal suspend fun awaitEntry(
        orderManager: IOrderManager,
        placeOrders: TrackedOrders,
        entryOrder: Order,
    ): Outcome<OrderState.Filled, StrategyMessage> {
        // A placement that the tracker does not know, or reports as NotFound, ends before any
        // waiting.
        val placed = placeOrders.getState(entryOrder)
        when (placed) {
            null, is OrderState.NotFound -> {
                return Err(StrategyMessage.EntryOrderNotTransmitted)
            }

            else -> {}
        }
        // Suspends until the order manager reports one of four end states, skipping every other
        // state. There is no timeout, so only cancelling the caller's scope ends the wait
        // otherwise.
        val entryState = orderManager.stateFlow(placed).first {
            it is OrderState.Filled ||
                it is OrderState.NotTransmitted ||
                it is OrderState.Rejected ||
                it is OrderState.Cancelled
        }
        return when (entryState) {
            is OrderState.Filled -> Ok(entryState)
            is OrderState.NotTransmitted -> Err(StrategyMessage.EntryOrderNotTransmitted)
            is OrderState.Rejected -> {
                // Only a rejection also raises an alert with its reason. A cancellation is
                // reported only through the returned message.
                _alerts.tryEmit(StrategyAlert.EntryFailed(OrderEvent.REJECTED, entryState.reason))
                Err(StrategyMessage.OrderRejected(OrderLabel.ENTRY, entryState.reason))
            }

            is OrderState.Cancelled -> Err(StrategyMessage.OrderCancelled(OrderLabel.ENTRY))
            else -> Err(StrategyMessage.UnexpectedOrderState(OrderLabel.ENTRY, "$entryState"))
        }
    }

    /**
     * Erfolgreicher Entry: justiert den Stop Loss auf den tatsächlichen Einstiegspreis neu ein. Bricht
     * die Funktion früher ab, bleibt der ursprünglich geplante Preis bestehen.
     */
    internal suspend fun readjustStopLoss(
        orderManager: IOrderManager,
        placeOrders: TrackedOrders,
        filled: OrderState.Filled,
        setup: OrderSetup,
        size: Int,
    ) {
        // The stop is recomputed from the average fill price instead of the planned price that
        // buildOrders used.
        val newSlPrice = priceRelativeToPrice(-size, filled.avgFillPrice.toDouble(), sl)
        // The stop's state is read once from the tracker, and only an Active stop is changed. A
        // Cancelled or Rejected stop puts the strategy into Error and raises StopLossInactive.
        when (val slState = placeOrders.getState(setup.stopLossOrder)) {
            is OrderState.Cancelled -> {
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.OrderCancelled(OrderLabel.STOP_LOSS),
                    )
                }
                _alerts.tryEmit(StrategyAlert.StopLossInactive(OrderEvent.CANCELLED))
                return
            }
            is OrderState.Rejected -> {
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.OrderRejected(OrderLabel.STOP_LOSS, slState.reason),
                    )
                }
                _alerts.tryEmit(StrategyAlert.StopLossInactive(OrderEvent.REJECTED, slState.reason))
                return
            }
            is OrderState.Active -> {
                // The comparison uses the unrounded prices, so a fill whose stop differs from the
                // plan by less than one tick still sends a replace.
                if (setup.slPrice == newSlPrice) return _state.update { it.copy(message = StrategyMessage.NoStopLossAdjustmentNeeded) }
                val updatedSl = setup.stopLossOrder.copy(orderType = OrderType.Stop(setup.priceIncrement.round(newSlPrice)))
                // replace sends the new stop price for the order tracked in slState, and its
                // outcome is not awaited here.
                orderManager.replace(slState, updatedSl)
            }
            else -> {
                // Any other stop state is reported as UnexpectedOrderState with the state's text,
                // and the planned stop stays in place.
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.UnexpectedOrderState(OrderLabel.STOP_LOSS, "$slState"),
                    )
                }
                return
            }
        }
        _state.update { it.copy(message = StrategyMessage.StopLossReadjusted) }
    }

    /**
     * Ermittelt den Kontrakt (oder verwendet bei [reuseLastDetermination] den zuletzt ermittelten),
     * platziert Entry, Stop Loss und Time-Exit und justiert nach dem Fill den Stop Loss neu. Weicht der
     * Kontrakt von [expectedContract] ab, wird keine Order platziert, sondern der neue Preview angezeigt.
     */
    suspend fun placeOrder(
        desk: Desk,
        size: Int,
        transmit: Boolean,
        expectedContract: Option? = null,
        reuseLastDetermination: Boolean = false,
    ) = coroutineScope {
        val market = desk.market
        _state.update { it.copy(message = StrategyMessage.DeterminingContracts(false)) }
        // With reuseLastDetermination the option from the last precheck is used without a new
        // search. It is null if that search failed or never ran, and then nothing is placed and
        // the method returns below without a message.
        val determined = if (reuseLastDetermination) {
            lastDetermined
        } else {
            // A fresh search here runs without retries and writes any error into the state
            // message.
            when (val outcome = determineOption(market)) {
                is Outcome.Ok -> outcome.value
                is Outcome.Err -> {
                    _state.update { it.copy(message = outcome.error) }
                    return@coroutineScope
                }
            }
        }
        // An expectedContract that differs from the option found blocks placement. The new option
        // becomes lastDetermined and its preview is shown with contractChanged, so a following
        // call with reuseLastDetermination and that contract can place it.
        val selected = determined?.takeIf { expectedContract == null || it.option == expectedContract } ?: run {
            if (determined != null) {
                lastDetermined = determined
                _state.update { it.copy(orderPreview = buildPreview(determined, contractChanged = true)) }
            }
            return@coroutineScope
        }
        // Orders are built before the account check, and their prices come from the price found
        // during determination, not from a fresh quote.
        val setup = buildOrders(selected, size)

        // Without an order manager the state gets Error and nothing is sent.
        val orderManager = desk.orders ?: return@coroutineScope reportAccountNotTradable()
        // The whole tree of entry and OCA pair goes out in one call.
        val placeOrders = orderManager.place(
            setup.orderTree,
            desk.accountNumber,
            transmit,
        )
        _state.update { it.copy(message = StrategyMessage.OrderTransmitted(!transmit)) }
        // With transmit false the method stops right after placement, without waiting for a fill,
        // re-pricing the stop or saving the trade.
        if (!transmit) return@coroutineScope

        // Only a filled entry leads to the stop readjustment and to saveTrade. A rejected,
        // cancelled or untransmitted entry sets Error and skips saving.
        when (val result = awaitEntry(orderManager, placeOrders, setup.entryOrder)) {
            is Outcome.Ok -> readjustStopLoss(orderManager, placeOrders, result.value, setup, size)
            is Outcome.Err -> {
                _state.update { it.copy(status = StrategyStatus.Error, message = result.error) }
                return@coroutineScope
            }
        }
        // saveTrade also runs when readjustStopLoss ended in an Error state, since that method
        // returns normally in every case.
        saveTrade(setup, desk.accountNumber)
    }

    /**
     * Holds the names used to find or create the stored strategy and trade, and the quantity
     * limits. quantityLimitViolation example: size 6 with limit 5 gives QuantityLimitExceeded(5),
     * while size 5 or a null limit gives null.
     */
    companion object {
        /**
         * STRATEGY_IDENT is the lookup key in saveTrade, so changing it creates a new strategy
         * record instead of matching the existing one.
         */
        const val STRATEGY_NAME = "Opening Put 2.1"
        const val STRATEGY_IDENT = "opening_put_2_1"
        private const val TRADE_NAME = "OP SPY"
        /**
         * 9:30 New York serves both as the earliest time for the market check and as the start
         * instant of the candle whose open price is compared.
         */
        private val sessionOpenNY = LocalTime(9, 30)

        /** Mengen-Limits je Stufe, geprüft über [quantityLimitViolation]. */
        const val MAX_QUANTITY_TIER_S = 2
        const val MAX_QUANTITY_TIER_M = 5
        const val MAX_QUANTITY_TIER_L = 12

        /**
         * Liegt [size] über dem Limit [maxQuantity]? Dann liefert sie die [StrategyMessage] für die
         * Fehlanzeige, sonst `null`. [maxQuantity] `null` = kein Limit.
         */
        fun quantityLimitViolation(
            size: Int,
            maxQuantity: Int?,
        ): StrategyMessage.QuantityLimitExceeded? =
            if (maxQuantity == null || size <= maxQuantity) null else StrategyMessage.QuantityLimitExceeded(maxQuantity)
    }
}
