/*
 * Runs a rule-based 45-day short strangle: configurable fields set the underlying, target days to
 * expiry, delta ranges, take profit, stop loss and time exit. determineStrangle picks the
 * expiration closest to the target, then findLeg asks the price service for the call and put
 * nearest the middle of each delta range. determineAndPublishPreview writes the outcome and an
 * OrderPreview into the checklist StateFlow and caches the pair in lastDetermined, which
 * placeOrder can reuse through FourtyFiveDTEPlaceOrder. Every state change goes through
 * MutableStateFlow.update, so concurrent writers each apply to the latest snapshot.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.switchTimeZone
import com.weldenor.trading.common.today
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.Underlying
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.observe.Confidence
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.strategy.state.ChecklistStep
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepKey
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.OrderPreview
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.toStrategyMessage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus
import kotlin.math.abs
import kotlin.time.Duration.Companion.minutes

/**
 * Regelbasierte Swingtrading-Strategie: Short Strangle mit 45 Tagen Restlaufzeit (DTE).
 */
class FourtyFiveDTEStrategy (
    var underlying: Underlying = Stock.SPY,
    var tradingClass: String = "SPY",
    var dte: Int = 45,
    var validDays: List<DayOfWeek> = listOf(DayOfWeek.MONDAY),
    var validTimeNY: ClosedRange<LocalTime> = LocalTime(9, 30)..LocalTime(9, 45),
    var maxGapDown: Double = 0.5 / 100,
    var maxGapUp: Double = 0.5 / 100,
    var callDeltaRange: ClosedRange<Double> = 0.04..0.06,
    var putDeltaRange: ClosedRange<Double> = (-0.06)..(-0.04),
    // Take Profit / Stop Loss
    // Sample: (TP) 0.6 is 60% of net premium gain/credit / (SL) 3 is 3x net premium loss (300%)
    var tp: Double = 0.6,
    var sl: Double = -3.00,
    // Days from today until the time exit
    var timeExitDays: Int = 21,
) {
    /**
     * Constants shared with code outside this class; STRATEGY_IDENT is the stable identifier,
     * STRATEGY_NAME the display name.
     */
    companion object {
        private const val TRADE_NAME = "45DTE"
        const val STRATEGY_NAME = "45DTE Strangle Swingtrade"

        // Programmatisch stabile Strategie-Kennung
        const val STRATEGY_IDENT = "45dte"
        // Start of the regular US trading session in New York (9:30)
        internal val sessionOpenNY = LocalTime(9, 30)
        /**
         * Upper bound for waiting on a combo quote, for callers in this package.
         */
        internal val COMBO_QUOTE_TIMEOUT = 1.minutes
    }

    /** Die Checklisten-Schritte dieser Strategie. */
    val stepWeekdayTime = ChecklistStep(ChecklistStepKey.WEEKDAY_TIME_WINDOW)
    /**
     * Gap check step, second of the three checklist entries in display order.
     */
    val stepGap = ChecklistStep(ChecklistStepKey.MARKET_CONDITION)
    /**
     * Contract step; it is the only step updated in this file, by skipPreConditions and
     * determineAndPublishPreview.
     */
    val stepOption = ChecklistStep(ChecklistStepKey.OPTION_CONTRACTS)

    private val _state = MutableStateFlow(
        ChecklistStrategyState(
            steps = listOf(stepWeekdayTime, stepGap, stepOption),
        )
    )
    /**
     * Public view of _state as the same MutableStateFlow instance, so writes through either name
     * land in one state.
     */
    val state: MutableStateFlow<ChecklistStrategyState> = _state

    /**
     * With no replay, alerts emitted while nobody collects are lost; the buffer of 8 only lets up
     * to 8 emissions queue for slow collectors without suspending.
     */
    private val _alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)
    val alerts: MutableSharedFlow<StrategyAlert> = _alerts

    /**
     * Ermittelte Call-/Put-Kombination eines Strangles.
     */
    internal data class SelectedStrangle(val call: Option, val put: Option) {
        /**
         * Call first, then put; this order reaches OrderPreview.contracts.
         */
        val contracts get() = listOf(call, put)
        /**
         * Example: call "A" and put "B" give "A / B".
         */
        val symbol get() = "${call.symbol} / ${put.symbol}"
    }

    /**
     * Die letzte selektierte Paarung (Preview), damit ein Place-Order Klick
     * direkt deren Contracts nutzen kann statt sie erneut zu ermitteln
     */
    internal var lastDetermined: SelectedStrangle? = null

    // Setzt Status (nur wenn angegeben) und Nachricht der Strategie
    internal val report: (StrategyStatus?, StrategyMessage?) -> Unit = { status, message ->
        _state.update { it.copy(status = status ?: it.status, message = message) }
    }

    /**
     * Converts the New York entry window into the configured local timezone; it requires
     * PreConfiguration's state to be a ConfigState, otherwise the cast throws.
     */
    val validTimeLocal: ClosedRange<LocalTime>
        get() = validTimeNY.switchTimeZone(
            newYorkTimezone,
            (PreConfiguration.state.value as PreConfiguration.ConfigState).timezone,
        )

    /**
     * Ueberspringt Zeit- und Marktpruefung: uebernimmt bestaetigte Contracts
     * oder ermittelt die Optionskontrakte direkt und veroeffentlicht die Vorschau.
     */
    suspend fun skipPreConditions(market: Market, confirmedContracts: List<Option>? = null) {
        // Clears previous step results and marks the run as ignored, because the time and gap
        // checks are not evaluated on this path.
        _state.update {
            it.resetSteps().copy(status = StrategyStatus.Running, message = null, ignored = true)
        }
        try {
            // Contracts the user already confirmed are accepted as they are, without a new market
            // lookup.
            if (confirmedContracts != null) {
                setStep(
                    stepOption,
                    ChecklistStepStatus.Success(
                        StrategyMessage.ContractConfirmed(confirmedContracts.joinToString(" / ") { it.symbol })
                    )
                )
            } else {
                // Without confirmed contracts, the strangle is determined from live data, which
                // also fills orderPreview and lastDetermined.
                determineAndPublishPreview(market)
            }
        } finally {
            // In finally, so the status returns to Idle even when determination throws and does
            // not stay stuck on Running.
            _state.update { it.copy(status = StrategyStatus.Idle) }
        }
    }

    /**
     * Setzt einen einzelnen Checklistenpunkt auf den gegebenen Status.
     */
    internal fun setStep(step: ChecklistStep, status: ChecklistStepStatus) {
        // One atomic update; other steps and fields stay unchanged.
        _state.update { it.updateStep(step, status) }
    }

    /**
     * Meldet, dass das Konto nicht handelbar ist.
     */
    fun reportAccountNotTradable() {
        // Only status and message change; checklist steps keep their last results.
        _state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.AccountNotTradable) }
    }

    /**
     * Prueft Handelstag, Zeitfenster und Gap und ermittelt anschliessend die Optionskontrakte
     * (oder uebernimmt die bereits bestaetigten).
     */
    suspend fun checkPreConditions(
        market: Market,
        confirmedContracts: List<Option>? = null,
    ) = checkPreConditions(confirmedContracts, market)

    /**
     * Runs the order flow in its own coroutineScope, so the call returns only after every
     * coroutine the flow starts has finished, and their failures propagate to the caller.
     */
    suspend fun placeOrder(
        desk: Desk,
        size: Int,
        transmit: Boolean,
        expectedContracts: List<Option>? = null,
        reuseLastDetermination: Boolean = false,
    ) {
        coroutineScope {
            // FourtyFiveDTEPlaceOrder gets this strategy, so it can read lastDetermined when
            // reuseLastDetermination is true.
            FourtyFiveDTEPlaceOrder(desk, this@FourtyFiveDTEStrategy, size, expectedContracts, transmit, reuseLastDetermination)()
        }
    }

    /**
     * Ermittelt den Verfall und die beiden Legs (Call/Put) des Strangles
     * anhand der Delta-Bereiche.
     */
    internal suspend fun determineStrangle(
        market: Market
    ): Outcome<SelectedStrangle, StrategyMessage> {
        // Without an option catalog nothing can be selected, so it fails before any price is
        // requested.
        val catalog = market.catalog
            ?: return Err(StrategyMessage.NoMarketData(underlying.symbol, true))

        // Declared outside try so it is definitely assigned after the block; each failing path in
        // the block returns.
        val spot: XBigNum
        try {
            spot = market.prices.getPrice(underlying)
                ?.price
                ?: return Err(StrategyMessage.NoSpotPrice(underlying.symbol))
        } catch (t: MarketDataNotAvailableException) {
            // Logged, then turned into a strategy message, so missing data becomes an Err instead
            // of an exception.
            logger.warn(t) { "45DTE: keine Marktdaten für ${underlying.symbol}" }
            return Err(t.toStrategyMessage(underlying.symbol))
        }

        // Verfall mit der geringsten Abweichung von der Ziel-Restlaufzeit
        val expirations = catalog.getOptionExpirations(underlying, tradingClass)
        // minByOrNull returns the first expiration with the smallest gap, or null on an empty
        // list, which becomes NoExpirationFound.
        val expiration = expirations.minByOrNull {
            // Example: with dte 45, expirations 42 and 49 days out deviate by 3 and 4, so the
            // 42-day expiration wins.
            abs(it.toEpochDays() - today(newYorkTimezone).toEpochDays() - dte)
        }
            ?: return Err(StrategyMessage.NoExpirationFound(dte))

        // Both legs are picked from this one candidate list, so call and put share one expiration.
        val candidates = catalog.searchOptions(underlying, expiration, tradingClass = tradingClass)

        // Calls at or above spot, sorted by ascending strike; a strike equal to spot qualifies for
        // both legs.
        val call = findLeg(
            market,
            candidates
                .filter { it.right == Right.CALL && it.strike >= spot }
                .sortedBy { it.strike },
            callDeltaRange,
        ).getOrElse { return Err(it) }

        // Puts at or below spot; the first Err from either leg ends the search.
        val put = findLeg(
            market,
            candidates
                .filter { it.right == Right.PUT && it.strike <= spot }
                .sortedBy { it.strike },
            putDeltaRange,
        ).getOrElse { return Err(it) }

        return Ok(SelectedStrangle(call, put))
    }


    /**
     * Finds one leg within the delta range, aiming for the middle of the range.
     */
    private suspend fun findLeg(
        market: Market,
        candidates: List<Option>,
        deltaRange: ClosedRange<Double>,
    ): Outcome<Option, StrategyMessage> {
        return try {
            // Target delta is the midpoint: 0.04..0.06 gives 0.05, and -0.06..-0.04 gives -0.05.
            val result = market.prices.findOptionByDelta(
                candidates,
                (deltaRange.start + deltaRange.endInclusive) / 2,
                deltaRange,
            )
            // An UNCERTAIN match counts the same as no match, so only results with higher
            // confidence are used.
            if (result == null || result.confidence == Confidence.UNCERTAIN) {
                return Err(
                    StrategyMessage.NoOptionInDeltaRange(deltaRange.start, deltaRange.endInclusive)
                )
            }
            Ok(result.best)
        } catch (t: MarketDataNotAvailableException) {
            // Only MarketDataNotAvailableException becomes an Err; any other exception propagates.
            logger.warn(t) { "45DTE: keine Marktdaten für ${underlying.symbol}-Optionen" }
            Err(t.toStrategyMessage(underlying.symbol, true))
        }
    }

    /**
     * Baut die konkrete Order-Vorschau aus einem gefundenen Strangle.
     * Wird sowohl vom manuellen "Preview erstellen" als auch automatisch nach
     * erfolgreicher Optionskontrakt-Auswahl (Precondition) verwendet.
     */
    internal fun buildPreview(
        selected: SelectedStrangle,
        contractChanged: Boolean = false,
    ) = OrderPreview(
        orders = listOf(
            "Entry: Verkauf Short Strangle (${selected.symbol}) " +
                "als Limit-Order zum Mid-Preis der Combo (CBOE)",
            "Take Profit: Limit-Order bei +${"%.0f".format(tp * 100)} % der Prämieneinnahme " +
                "(GTC; wird nach der Ausführung auf den tatsächlichen Einstiegspreis readjustiert)",
            "Stop Loss: Stop-Order bei ${"%.0f".format(abs(sl) * 100)} % der Prämieneinnahme " +
                "(GTC; wird nach der Ausführung auf den tatsächlichen Einstiegspreis readjustiert)",
            "Time-Exit:" +
            " Market-Order ab ${today(newYorkTimezone).plus(timeExitDays, DateTimeUnit.DAY)} 15:35 $newYorkTimezone" +
                " (GTC, OCA mit Take Profit und Stop Loss)",
        ),
        contracts = selected.contracts,
        contractChanged = contractChanged,
    )

    /**
     * Ermittelt den Strangle und baut daraus die Order-Vorschau.
     */
    suspend fun buildOrderPreview(
        market: Market
    ): Outcome<OrderPreview, StrategyMessage> {
        // Does not touch state or lastDetermined; it only returns the preview.
        val selected = determineStrangle(market).getOrElse { return Err(it) }
        return Ok(buildPreview(selected))
    }

    /**
     * Ermittelt die Contracts und veroeffentlicht das Ergebnis samt
     * Order-Vorschau im State.
     */
    internal suspend fun determineAndPublishPreview(market: Market) {
        // Shows a progress message first, so observers see the lookup running.
        _state.update {
            it.copy(message = StrategyMessage.DeterminingContracts(true))
        }
        // Cleared before the lookup, so a failed attempt cannot leave an older pair for placeOrder
        // to reuse.
        lastDetermined = null
        val strangle = determineStrangle(market).getOrElse { msg ->
            setStep(stepOption, ChecklistStepStatus.Error(msg))
            // Removes any earlier preview, so it never shows a pair that no longer matches the
            // error.
            _state.update { it.copy(message = msg, orderPreview = null) }
            return
        }
        // Cached only on success, so placeOrder reuses exactly the contracts shown in the preview.
        lastDetermined = strangle
        setStep(stepOption, ChecklistStepStatus.Success(StrategyMessage.Raw(strangle.symbol)))
        // Status is not changed here; the caller sets it, as skipPreConditions does in its finally
        // block.
        _state.update { it.copy(message = StrategyMessage.CanPlaceTrade, orderPreview = buildPreview(strangle)) }
    }

}
