/*
 * Runs a same-day put credit spread on IWM as a checklist state machine: callers watch [state] for
 * step results, messages and an order preview, and [alerts] for one-off notices. Contract
 * selection reads the spot price and the option catalog from a Market, picks a short put by delta
 * and a long put a fixed width below it, remembers the pair in lastDetermined and publishes a
 * preview. From a selected spread, buildOrders produces an entry limit order with a stop loss and
 * a conditional market exit attached, and saveTrade records them locally. awaitEntry waits for the
 * entry to settle, and readjustStopLoss then needs that fill and the setup from buildOrders to
 * move the stop to the actual entry price. The methods here change the shared state only through
 * update, so each change is applied atomically.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.switchTimeZone
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Leg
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
import kotlin.math.abs
import kotlin.math.round
import kotlin.time.Duration.Companion.minutes

/**
 * The configuration is mutable and read again on each call, so changes apply to the next
 * determination. The defaults trade IWM on Monday, Tuesday and Friday between 10:20 and 10:40 New
 * York time, with short deltas from -0.65 to -0.35 and a 5-point width.
 */
class ZeroDTEOpeningPutIWMStrategy(
    var underlying: Underlying = Stock.IWM,
    var tradingClass: String = "IWM",

    var validDays: List<DayOfWeek> = listOf(
        DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.FRIDAY
    ),

    var validTimeNY: ClosedRange<LocalTime> = LocalTime(10, 20)..LocalTime(10, 40),

    var maxGapUpPct: Double = 0.5,
    var maxRoc3Pct: Double = 1.0,

    var deltaShortRange: ClosedRange<Double> = (-0.65)..(-0.35),
    var spreadWidth: Double = 5.0,

    /** Stop Loss relativ zur Prämieneinnahme */
    val sl: Double = -2.5,
) {

    //
    // state machine
    //

    val stepWeekdayTime =
        ChecklistStep(ChecklistStepKey.WEEKDAY_TIME_WINDOW)
    /**
     * The four checklist steps are kept as fields so setStep can address them. They enter the
     * state in the order weekday/time, gap, ROC3, option contracts.
     */
    val stepGap = ChecklistStep(ChecklistStepKey.GAP_FILTER)
    val stepRoc3 = ChecklistStep(ChecklistStepKey.ROC3_FILTER)
    val stepOption = ChecklistStep(ChecklistStepKey.OPTION_CONTRACTS)

    /**
     * Holds the whole strategy state. [state] exposes this same mutable flow, so outside code can
     * also write to it.
     */
    private val mutableState =
        MutableStateFlow(
            ChecklistStrategyState(
                steps = listOf(stepWeekdayTime, stepGap, stepRoc3, stepOption),
            )
        )

    /**
     * einmalige Hinweis-Signale, die nicht im Status-Feld auftauchen (Puffer von 8 Einträgen).
     */
    private val mutableAlerts =
        MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)

    /**
     * Returns the same mutable flow, not a read-only view. With no replay, alerts emitted while
     * nobody collects are dropped, and an alert is also lost when subscribers fall more than the
     * buffer behind.
     */
    val alerts: MutableSharedFlow<StrategyAlert>
        get() = mutableAlerts

    /**
     * Die zuletzt von [determineAndPublishPreview] bestimmte Kontraktkombination.
     */
    internal var lastDetermined: SelectedSpread? = null

    /**
     * Der Status-Flow zum Beobachten des Prozesses / der Phasen.
     */
    val state: MutableStateFlow<ChecklistStrategyState>
        get() = mutableState

    /**
     * Zeitfenster [validTimeNY] in der konfigurierten Zeitzone
     */
    val validTimeLocal: ClosedRange<LocalTime>
        get() = validTimeNY.switchTimeZone(
            newYorkTimezone,
            PreConfiguration.state.value.timezone
        )

    //
    // vorbedingungen
    //

    /**
     * setzt die Schritte zurück und übernimmt entweder die bestätigten Kontrakte oder bestimmt sie
     * über [determineAndPublishPreview].
     */
    suspend fun skipPreConditions(
        market: Market,
        confirmedContracts: List<Option>? = null,
        optionSearchRetries: Int = 0,
    ) {
        // Steps are reset and the state is flagged as ignored and running before any contract
        // work, so observers see a fresh checklist at once.
        mutableState.update {
            it.resetSteps().copy(
                status = StrategyStatus.Running,
                ignored = true,
            )
        }

        // The finally block sets the status back to Idle even when determination throws, so an
        // exception does not leave the strategy Running.
        try {
            // Confirmed contracts skip the market lookup. Only their symbols, joined with " / ",
            // are shown, and lastDetermined keeps whatever it held before.
            if (confirmedContracts != null) {
                setStep(
                    stepOption,
                    ChecklistStepStatus.Success(
                        StrategyMessage.ContractConfirmed(
                            confirmedContracts.joinToString(" / ") { it.symbol },
                        ),
                    ),
                )
            } else {
                // Without confirmation the spread is searched. Missing market data and empty
                // results end up as an error on the option step rather than as an exception.
                determineAndPublishPreview(
                    market = market,
                    optionSearchRetries = optionSearchRetries,
                )
            }

        } finally {
            mutableState.update {
                it.copy(status = StrategyStatus.Idle)
            }
        }

    }

    /**
     * Calls updateStep inside update, so the step change cannot interleave with other state
     * updates.
     */
    internal fun setStep(
        step: ChecklistStep,
        status: ChecklistStepStatus,
    ) {
        mutableState.update { it.updateStep(step, status) }
    }

    /**
     * markiert die Strategie als fehlerhaft, weil das Konto nicht handelbar ist.
     */
    fun reportAccountNotTradable() {
        // Only status and message change; steps and preview stay as they were.
        mutableState.update {
            it.copy(status = StrategyStatus.Error, message = StrategyMessage.AccountNotTradable,)
        }
    }

    suspend fun checkPreConditions(
        market: Market,
        confirmedContracts: List<Option>? = null,
        optionSearchRetries: Int = 0,
    ) {
        // coroutineScope makes this call wait for every child coroutine the checks may start, and
        // a failure in one cancels the others.
        coroutineScope {
            runPreConditionChecks(
                strategy = this@ZeroDTEOpeningPutIWMStrategy,
                market = market,
                confirmedContracts = confirmedContracts,
                optionSearchRetries = optionSearchRetries,
            )
        }
    }

    /**
     * A missing quote becomes NoSpotPrice instead of an exception, which lets determineSpread
     * return at once without retrying.
     */
    private suspend fun loadSpotPrice(
        market: Market,
    ): Outcome<XBigNum, StrategyMessage> {
        val spotPrice = market.prices.getPrice(underlying)?.price
        return if (spotPrice != null) {
            Ok(spotPrice)
        } else {
            Err(StrategyMessage.NoSpotPrice(underlying.symbol))
        }
    }

    private fun hasWholeStrike(contract: Option): Boolean {
        val strike = contract.strike.toDouble()
        // Compares the strike with its nearest integer using a 0.001 tolerance. 200.0 passes,
        // while 200.5 (difference 0.5) is excluded from the short-put candidates.
        return abs(strike - round(strike)) < 0.001
    }

    /**
     * Works on one expiry and one spot price. With spot 200 and width 5, the catalog is asked for
     * puts from 187 to 208; the short put is chosen among whole-number strikes, and the long put
     * must sit exactly width points below it. Returns Err for a missing catalog, unavailable
     * market data, an uncertain or empty delta search, or a missing long strike.
     */
    private suspend fun findSpread(
        market: Market,
        expiry: LocalDate,
        spotPrice: XBigNum,
    ): Outcome<SelectedSpread, StrategyMessage> {

        // Without a catalog no options can be searched, so the error is marked as an options
        // problem.
        val catalog = market.catalog
            ?: return Err(
                StrategyMessage.NoMarketData(
                    symbol = underlying.symbol,
                    options = true,
                )
            )

        /**
         * Put-Strike-Fenster `[spot - 8 - width, spot + 8]`
         */
        val candidates = catalog.searchOptions(
            underlying = underlying,
            expiration = expiry,
            minStrike = spotPrice - (SHORT_STRIKE_WINDOW + spreadWidth).toXBigNum(),
            maxStrike = spotPrice + SHORT_STRIKE_WINDOW.toXBigNum(),
            right = Right.PUT,
            tradingClass = tradingClass,
        )

        // The target is the middle of the range. With the defaults, (-0.65 + -0.35) / 2 = -0.5.
        val deltaTarget = (deltaShortRange.start + deltaShortRange.endInclusive) / 2

        val searchResult = try {
            // Only whole strikes, sorted ascending, are offered to the delta search. Its best
            // match and confidence come from findOptionByDelta.
            findOptionByDelta(
                prices = market.prices,
                candidates = candidates
                    .filter(::hasWholeStrike)
                    .sortedBy { it.strike },
                target = deltaTarget,
                within = deltaShortRange,
            )
        } catch (ex: MarketDataNotAvailableException) {

            // Market data gaps during the delta search become an Err instead of propagating.
            // Exceptions from searchOptions itself are not caught here.
            return Err(
                ex.toStrategyMessage(
                    symbol = underlying.symbol,
                    options = true
                )
            )

        }

        // An UNCERTAIN match is treated like no match, so a spread is proposed only when the
        // search reports more confidence.
        if (searchResult == null || searchResult.confidence == Confidence.UNCERTAIN) {
            return Err(
                StrategyMessage.NoOptionInDeltaRange(
                    deltaFrom = deltaShortRange.start,
                    deltaTo = deltaShortRange.endInclusive,
                )
            )
        }

        // A result without a best option gives the same error as an empty search.
        val shortPut = searchResult.best
            ?: return Err(
                StrategyMessage.NoOptionInDeltaRange(
                    deltaFrom = deltaShortRange.start,
                    deltaTo = deltaShortRange.endInclusive,
                )
            )

        // For example, a short strike of 198 with width 5 gives a long target of 193.
        val longStrikeTarget = shortPut.strike.toDouble() - spreadWidth

        // The long leg is searched among all candidates below the short strike, not only whole
        // strikes, and kept only if it lies within 0.001 of the target. With strikes 192.5 and 194
        // around a target of 193, the nearest is 0.5 away, so the result is null. Because the
        // window starts at spot minus 13, a short strike near the bottom of the window leaves no
        // candidate that far below it.
        val longPut = candidates
            .filter { it.strike < shortPut.strike }
            .minByOrNull { abs(it.strike.toDouble() - longStrikeTarget) }
            ?.takeIf { abs(it.strike.toDouble() - longStrikeTarget) < 0.001 }

        if (longPut == null) {
            // pointsBelow truncates the width to an Int, so a width of 2.5 would be reported as 2.
            return Err(
                StrategyMessage.NoLongStrikeFound(
                    pointsBelow = spreadWidth.toInt(),
                    shortStrike = shortPut.strike.toMinScale().toString(),
                )
            )
        }

        return Ok(
            SelectedSpread(
                shortPut = shortPut,
                longPut = longPut,
            )
        )

    }

    //
    // strikauswahl
    //

    /**
     * Bestimmt den Put Credit Spread: Short-Put per Ziel-Delta in der Delta-Spanne, Long-Put bei
     * Short-Strike minus Breite. Ein Fehlschlag der Suche wird bis zu [optionSearchRetries]-mal
     * nach einer Minute Wartezeit wiederholt; fehlt der Spot-Preis, kommt sofort ein [Err].
     */
    internal suspend fun determineSpread(
        market: Market,
        optionSearchRetries: Int = 0,
    ): Outcome<SelectedSpread, StrategyMessage> {

        var retries = 0

        while (true) {

            // A missing spot price ends the loop at once without using up retries.
            val spotPrice = when (val spot = loadSpotPrice(market)) {
                is Outcome.Err -> return Err(spot.error)
                is Outcome.Ok -> spot.value
            }

            // Expiry is today's date in New York, so only same-day options are searched. The date
            // is computed again on each attempt.
            val expiry = today(newYorkTimezone)

            val result = findSpread(
                market = market,
                expiry = expiry,
                spotPrice = spotPrice,
            )

            // optionSearchRetries counts extra attempts. With 2, the search runs up to three times
            // with a pause between attempts; with 0 or a negative value, the first result is
            // returned.
            if (result.isOk || retries >= optionSearchRetries) {
                return result
            }

            // The attempt number is published as a message so observers can follow the retries.
            retries++
            mutableState.update {
                it.copy(
                    message = StrategyMessage.SpreadRetry(
                        attempt = retries,
                        maxAttempts = optionSearchRetries,
                    ),
                )
            }

            // Waits COMBO_QUOTE_TIMEOUT (one minute) before reloading the spot price and searching
            // again.
            delay(COMBO_QUOTE_TIMEOUT)

        }

    }

    /**
     * Produces only descriptive text for the three orders. The stop percentage is abs(sl) times
     * 100, so the default -2.5 reads as 250 %.
     */
    internal fun buildPreview(
        selected: SelectedSpread,
        contractChanged: Boolean = false,
    ): OrderPreview {
        val contracts = selected.contracts

        return OrderPreview(
            contracts = contracts,
            contractChanged = contractChanged,
            orders = listOf(
                "Entry: Verkauf Put Credit Spread (${selected.symbol}) als " +
                    "Limit-Order zum Mid-Preis der Combo (CBOE)",
                "Stop Loss: Stop-Order bei ${String.format("%.0f", abs(sl)*100)} % der " +
                    "Prämieneinnahme (wird nach der Ausführung auf den tatsächlichen " +
                    "Einstiegspreis readjustiert)",
                "Time-Exit: Market-Order ab 15:50 $newYorkTimezone, falls ${underlying.symbol} " +
                    "unter dem Short-Strike ${selected.shortPut.strike.toMinScale()} notiert " +
                    "(OCA mit dem Stop Loss)",
            ),
        )
    }

    /**
     * bestimmt die Kontraktkombination und baut daraus die Order-Vorschau, ohne den Status zu
     * ändern. Fehlende Marktdaten bzw. ein negatives Ergebnis ergeben ein [Err].
     */
    suspend fun buildOrderPreview(
        market: Market,
    ): Outcome<OrderPreview, StrategyMessage> {

        // Uses no retries, so a preview comes from a single search. Market data exceptions are
        // converted to Err here, since determineSpread lets them through.
        val determined = try {

            determineSpread(
                market,
                optionSearchRetries = 0,
            )

        } catch (ex: MarketDataNotAvailableException) {

            return Err(
                ex.toStrategyMessage(
                    symbol = underlying.symbol,
                )
            )

        }

        val selected = when (determined) {
            is Outcome.Err -> return Err(determined.error)
            is Outcome.Ok -> determined.value
        }

        // This path does not touch the state or lastDetermined.
        return Ok(buildPreview(selected))

    }

    /**
     * bestimmt die Kontraktkombination, merkt sie in [lastDetermined] und veröffentlicht
     * Schritt-Status und Vorschau im [state].
     */
    internal suspend fun determineAndPublishPreview(
        market: Market,
        optionSearchRetries: Int = 0,
    ) {
        // Signals that contract determination has started, because with retries the search can
        // take several minutes.
        mutableState.update {
            it.copy(
                message = StrategyMessage.DeterminingContracts(true),
            )
        }

        // Cleared up front, so a failed or thrown determination never leaves an older spread
        // behind for later steps.
        lastDetermined = null

        val determined = try {
            determineSpread(
                market = market,
                optionSearchRetries = optionSearchRetries,
            )
        } catch (ex: MarketDataNotAvailableException) {
            // Only market data exceptions are converted. Any other exception propagates with
            // lastDetermined still null.
            Err(
                ex.toStrategyMessage(
                    symbol = underlying.symbol,
                )
            )
        }

        when (determined) {

            is Outcome.Err -> {
                // On failure, both the option step and the main message carry the error, and any
                // earlier preview is removed.
                setStep(
                    stepOption,
                    ChecklistStepStatus.Error(determined.error),
                )
                mutableState.update {
                    it.copy(message = determined.error, orderPreview = null)
                }
            }

            is Outcome.Ok -> {
                val selected = determined.value
                // Stored before the state is published, so the spread is already available when
                // observers see CanPlaceTrade.
                lastDetermined = selected

                setStep(
                    stepOption,
                    ChecklistStepStatus.Success(
                        StrategyMessage.Raw(selected.symbol),
                    ),
                )

                // The preview published here always has contractChanged set to false.
                mutableState.update {
                    it.copy(
                        message = StrategyMessage.CanPlaceTrade,
                        orderPreview = buildPreview(selected),
                    )
                }
            }
        }

    }

    /**
     * konstruiert die 3 Orders (Entry / SL / Time-Exit) für einen gegebenen Kontrakt, Preis und
     * Menge. Die Preise werden auf das Combo-Inkrement gerundet.
     */
    internal fun buildOrders(
        selected: SelectedSpread,
        comboMidPrice: Double,
        size: Int,
    ): OrderSetup {

        // All three orders are priced on the same combo increment, which is also kept in the setup
        // for later rounding.
        val comboIncrement = PriceIncrement.COMBO_001
        // The stop price is derived from the mid price, size and sl by priceRelativeToPrice. Its
        // raw, unrounded value is what gets stored as slPrice.
        val slPriceRaw = priceRelativeToPrice(
            size = size,
            price = comboMidPrice,
            percent = sl,
        )

        // Each order gets its own random 32-character reference, which saveTrade later uses as the
        // key for the stored order text.
        val ident = randomStringByKotlinRandom(32)
        // The spread is one combo order: per unit the short put is sold (-1) and the long put
        // bought (+1). It trades size units at the mid price rounded to the increment.
        val entryOrder = Order(
            legs = listOf(
                Leg(quantity = -1, contract = selected.shortPut),
                Leg(quantity = 1, contract = selected.longPut),
            ),
            quantity = size.toXBigNum(),
            orderType = OrderType.Limit(comboIncrement.round(comboMidPrice)),
            exchange = "CBOE",
            orderRef = ident,
        )

        val slIdent = randomStringByKotlinRandom(32)
        // Copying the entry keeps the same legs and exchange. Negating the quantity makes the stop
        // trade in the opposite direction to the entry.
        val slOrder = entryOrder.copy(
            quantity = -entryOrder.quantity,
            orderType = OrderType.Stop(comboIncrement.round(slPriceRaw)),
            orderRef = slIdent,
        )

        val timeIdent = randomStringByKotlinRandom(32)
        // This is also a reversed copy of the entry, sent as a market order. It carries two
        // conditions: a time after 15:50 New York on the short put's expiration date, and an
        // underlying last price below the short strike.
        val timeOrder = entryOrder.copy(
            quantity = -entryOrder.quantity,
            orderType = OrderType.Market,
            orderRef = timeIdent,
            conditions = listOf(
                OrderCondition.TimeAfter(
                    selected.shortPut
                        .expiration
                        .atTime(15, 50)
                        .toInstant(newYorkTimezone),
                ),
                OrderCondition.PriceBelow(
                    price = selected.shortPut.strike,
                    contract = underlying,
                    trigger = PriceTrigger.LAST,
                ),
            ),
        )

        // slPrice keeps the unrounded value so readjustStopLoss can compare it with the value
        // recomputed from the fill.
        return OrderSetup(
            entryOrder = entryOrder,
            stopLossOrder = slOrder,
            timeExitOrder = timeOrder,
            slPrice = slPriceRaw,
            priceIncrement = comboIncrement,
        )

    }

    /**
     * legt Strategie, Trade und die Orders in der lokalen DB an
     */
    internal fun saveTrade(
        setup: OrderSetup,
        accountId: String?,
    ) {
        // All three orderRef values are set in buildOrders, so the non-null assertions below hold
        // for setups built there.
        val entryOrder = setup.entryOrder
        val slOrder = setup.stopLossOrder
        val timeOrder = setup.timeExitOrder

        // The strategy record is looked up or created by STRATEGY_IDENT, and the trade is created
        // under TRADE_NAME. Each order is stored as its reference paired with its formatted text
        // and linked to the given account.
        CreateTradeAndOrderCmd(
            findOrCreateStrategy = {
                FindOrCreateStrategyCmd(
                    queryFct = { it.ident.eq(STRATEGY_IDENT) },
                    createFct = { it.ident = STRATEGY_IDENT },
                    name = STRATEGY_NAME,
                    description = "autocreated ${now()}",
                ).execute().strategy
            },
            findOrCreateTrade = { strategy ->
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
                slOrder.orderRef!! to OrderTextFormat.format(slOrder),
                timeOrder.orderRef!! to OrderTextFormat.format(timeOrder),
            ),
            account = accountId,
        ).execute()
    }

    //
    // entry und umsetzungsphase
    //

    /**
     * beobachtet die Entry-Order bis zu einem endgültigen Status. Filled wird als [Ok]
     * zurückgegeben, alle anderen Zustände als [Err]; eine Ablehnung löst zusätzlich einen Alert aus.
     */
    internal suspend fun awaitEntry(
        orderManager: IOrderManager,
        placeOrders: TrackedOrders,
        entryOrder: Order,
    ): Outcome<OrderState.Filled, StrategyMessage> {
        // Reads the entry's tracked state once. A missing or NotFound entry fails at once, without
        // waiting.
        val initialStateOfEntryOrder =
            placeOrders.getState(entryOrder)

        // Any other initial state is passed to stateFlow. From there, first suspends until a final
        // state arrives, with no time limit in this method.
        when (initialStateOfEntryOrder) {
            null,
            is OrderState.NotFound,
                -> return Err(StrategyMessage.EntryOrderNotTransmitted)
            else -> {}
        }

        // wartet auf einen endgültigen Zustand der Entry-Order
        val entryState =
            orderManager.stateFlow(initialStateOfEntryOrder)
                .first { orderState ->
                    when (orderState) {
                        is OrderState.Filled,
                        is OrderState.NotTransmitted,
                        is OrderState.Rejected,
                        is OrderState.Cancelled,
                            -> true
                        else -> false
                    }
                }

        // Only Filled succeeds. NotTransmitted, Rejected and Cancelled each map to their own
        // error, and any other state is reported as unexpected.
        return when (entryState) {
            is OrderState.Filled -> Ok(entryState)

            is OrderState.NotTransmitted ->
                Err(StrategyMessage.EntryOrderNotTransmitted)

            is OrderState.Rejected -> {
                // tryEmit does not suspend. If the alert buffer is full the alert is dropped, and
                // the returned error is the same either way.
                mutableAlerts.tryEmit(
                    StrategyAlert.EntryFailed(
                        event = OrderEvent.REJECTED,
                        brokerReason = entryState.reason,
                    )
                )
                Err(
                    StrategyMessage.OrderRejected(
                        order = OrderLabel.ENTRY,
                        brokerReason = entryState.reason,
                    )
                )
            }

            is OrderState.Cancelled -> Err(
                StrategyMessage.OrderCancelled(OrderLabel.ENTRY)
            )

            else -> Err(
                StrategyMessage.UnexpectedOrderState(
                    order = OrderLabel.ENTRY,
                    state = entryState.toString(),
                )
            )
        }
    }

    /**
     * setzt den Stop Loss nach dem Fill auf den tatsächlichen Einstiegspreis. Ist der neue Preis
     * gleich dem bisherigen, wird nichts ersetzt.
     */
    internal suspend fun readjustStopLoss(
        orderManager: IOrderManager,
        placeOrders: TrackedOrders,
        filled: OrderState.Filled,
        setup: OrderSetup,
        size: Int,
    ) {

        // The stop price is recomputed from the actual average fill price with the same sl and
        // size. If the entry filled away from the mid price, the result differs from
        // setup.slPrice.
        val slPriceAfterFill = priceRelativeToPrice(
            size = size,
            price = filled.avgFillPrice.toDouble(),
            percent = sl,
        )

        // Only an Active stop is replaced. Rejected, Cancelled or any other state puts the
        // strategy into Error and returns before StopLossReadjusted is published.
        when (val stoplossState = placeOrders.getState(setup.stopLossOrder)) {
            is OrderState.Active -> {

            // This is an exact Double comparison of the two raw prices, so only an identical value
            // skips the replace. Prices that differ but round to the same increment are still
            // replaced.
            if (setup.slPrice == slPriceAfterFill) {
                mutableState.update {
                    it.copy(
                        message = StrategyMessage.NoStopLossAdjustmentNeeded,
                    )
                }
                return
            }

            // The new stop price is rounded on the increment stored in the setup, keeping it on
            // the same grid as the original order.
            val slAfterFill = setup.stopLossOrder.copy(
                orderType = OrderType.Stop(
                    setup.priceIncrement.round(slPriceAfterFill)
                )
            )

                // Replaces the live order that the tracked state refers to with the recalculated
                // copy.
                orderManager.replace(
                    stoplossState,
                    slAfterFill,
                )
            }
            is OrderState.Rejected -> {
                mutableState.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.OrderRejected(
                            order = OrderLabel.STOP_LOSS,
                            brokerReason = stoplossState.reason
                        ),
                    )
                }

                // Besides the Error state, an alert with the broker's reason marks the stop loss
                // as inactive.
                mutableAlerts.tryEmit(
                    StrategyAlert.StopLossInactive(
                        event = OrderEvent.REJECTED,
                        brokerReason = stoplossState.reason,
                    )
                )
                return
            }
            is OrderState.Cancelled -> {
                mutableState.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.OrderCancelled(
                            OrderLabel.STOP_LOSS
                        ),
                    )
                }
                // A cancellation carries no broker reason, only the event.
                mutableAlerts.tryEmit(
                    StrategyAlert.StopLossInactive(
                        event = OrderEvent.CANCELLED
                    )
                )
                return
            }
            else -> {
                // Any state other than the three handled ones, including a null result from
                // getState, is reported as an unexpected state.
                mutableState.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.UnexpectedOrderState(
                            order = OrderLabel.STOP_LOSS,
                            state = stoplossState.toString(),
                        ),
                    )
                }
                return
            }
        }

        // Reached only after replace was called on an Active stop.
        mutableState.update {
            it.copy(
                message = StrategyMessage.StopLossReadjusted,
            )
        }

    }

    /**
     * platziert den Put Credit Spread über den [desk].
     */
    suspend fun placeOrder(
        desk: Desk,
        size: Int,
        transmit: Boolean,
        expectedContracts: List<Option>? = null,
        reuseLastDetermination: Boolean = false,
    ) {
        // Waits for all child coroutines that placeOrderBlock starts, and cancels the rest if one
        // of them fails.
        coroutineScope {
            placeOrderBlock(
                desk = desk,
                size = size,
                expectedContracts = expectedContracts,
                transmit = transmit,
                reuseLastDetermination = reuseLastDetermination,
            )
        }
    }

    //
    // statische daten (utils)
    //

    internal data class SelectedSpread(
        val shortPut: Option,
        val longPut: Option,
    ) {

        /**
         * The short put comes first and the long put second, matching the order of the legs in
         * buildOrders.
         */
        val contracts: List<Option>
            get() = listOf(shortPut, longPut)

        /**
         * Joins the symbols with " / " in the same order as [contracts].
         */
        val symbol: String
            get() = "${shortPut.symbol} / ${longPut.symbol}"

    }

    /**
     * Bundles the three orders from buildOrders with the raw stop price and the increment that
     * readjustStopLoss needs after the fill.
     */
    internal data class OrderSetup(
        val entryOrder: Order,
        val stopLossOrder: Order,
        val timeExitOrder: Order,

        /** berechneter SL-Preis und das verwendete Preisinkrement */
        val slPrice: Double,
        val priceIncrement: PriceIncrement,
    ) {

        /**
         * The entry is the parent, and the stop loss and time exit are attached together through
         * OrderTree.oca as its only child group.
         */
        val orderTree: OrderTree
            get() = OrderTree.Single(
                order = entryOrder,
                children = listOf(
                    OrderTree.oca(stopLossOrder, timeExitOrder),
                ),
            )

    }

    companion object {

        const val STRATEGY_NAME = "Opening Put IWM"

        /**
         * Used both to query and to create the strategy record, so existing records are found only
         * while this value stays the same.
         */
        const val STRATEGY_IDENT = "opening_put_iwm"

        private const val TRADE_NAME = "OP IWM"

        /**
         * Sitzungseröffnung 9:30 Uhr New Yorker Zeit.
         */
        internal val sessionOpenNY = LocalTime(9, 30)

        /** Abstand des Strike-Fensters zum Spot-Preis */
        private const val SHORT_STRIKE_WINDOW = 8.0

        /**
         * In this class it serves as the pause between spread search attempts in determineSpread.
         */
        internal val COMBO_QUOTE_TIMEOUT = 1.minutes

        /**
         * prüft, ob [size] die Obergrenze [maxQuantity] überschreitet (`null` = keine Grenze).
         * Liefert die Fehlermeldung oder `null`, wenn eingehalten.
         */
        fun quantityLimitViolation(size: Int, maxQuantity: Int?): StrategyMessage.QuantityLimitExceeded? =
            if (maxQuantity != null && size > maxQuantity) StrategyMessage.QuantityLimitExceeded(maxQuantity)
            else null

    }
}
