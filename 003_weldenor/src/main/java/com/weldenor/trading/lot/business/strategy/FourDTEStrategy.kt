/*
 * Runs a weekly short-put strategy on one underlying and publishes its progress through a state
 * flow that holds a three-step checklist, a status, a message and an order preview.
 * determineOption does the market lookup in a fixed chain: catalog, then expiry nearest to dte
 * days, then spot price, then puts sorted by strike, then the put nearest the delta midpoint, then
 * that put's price and tick size. The first missing piece ends the chain with an Err message.
 * determineAndPublishPreview and placeOrder write the chosen option to lastDetermined, so a later
 * order can reuse the shown contract instead of looking it up again. The precondition checks and
 * order placement are handed to FourDTEStrategyCheckPreConditions and FourDTEStrategyPlaceOrder,
 * which both receive this instance.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.switchTimeZone
import com.weldenor.trading.common.today
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.PriceIncrement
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

import kotlin.math.abs
import kotlin.time.Clock

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalTime
import kotlinx.datetime.toLocalDateTime

/**
 * Verkauft wöchentlich einen Put auf [underlying] mit 4 verbleibenden Tagen bis Verfall (4DTE).
 */
class FourDTEStrategy(
    var underlying: Underlying = Stock.SPY,
    /** Trading Class der Optionskette, in der nach dem Put gesucht wird. */
    var tradingClass: String = "SPY",
    /** Anzahl verbleibender Tage bis zum Verfall, die gehandelt werden soll (Standard 4DTE). */
    var dte: Int = 4,
    /** Wochentage, an denen die Strategie handeln darf (Standard: Montag). */
    var validDays: List<DayOfWeek> = listOf(DayOfWeek.MONDAY),
    /** Zeitspanne (für validDays) in US-Eastern-Time, innerhalb derer die Strategie ein Trade-Signal geben darf. */
    var validTimeNY: ClosedRange<LocalTime> = LocalTime(9, 30)..LocalTime(9, 45),
    /** Max. Gap-Up, bei dem kein Put verkauft (Trade Avoidance) wird. */
    var maxGapUp: Double = .01,
    /** Max. Gap-Down, bei dem kein Put verkauft (Trade Avoidance) wird. */
    var maxGapDown: Double = .0075,
    /** Delta-Range für den zu verkaufenden Put. */
    var deltaShortRange: ClosedRange<Double> = -0.25..-0.20,
    /** Stop-Loss in Prozent der Prämie. */
    var sl: Double = -0.75,
) {
    companion object {
        const val TRADE_NAME = "4DTE"

        const val STRATEGY_NAME = "4DTE Weekly Trade"

        const val STRATEGY_IDENT = "4dte"

        /** Beginn der regulären US-Handelssitzung in New Yorker Zeit: 9:30 Uhr. */
        internal val sessionOpenNY = LocalTime(9, 30)

        const val MAX_QUANTITY_TIER_S = 2

        const val MAX_QUANTITY_TIER_M = 5

        const val MAX_QUANTITY_TIER_L = 12

        /**
         * Prüft die harte Mengenobergrenze einer Strategie.
         *
         * @return eine Meldung, wenn [size] die Obergrenze [maxQuantity] überschreitet, sonst null.
         */
        fun quantityLimitViolation(size: Int, maxQuantity: Int?): StrategyMessage.QuantityLimitExceeded? = when {
            // A null maximum means there is no limit, so every size passes.
            maxQuantity == null -> null
            // The comparison is strict: with a maximum of 5, a size of 5 passes and a size of 6
            // yields the message.
            size > maxQuantity -> StrategyMessage.QuantityLimitExceeded(maxQuantity)
            else -> null
        }
    }

    /** [validTimeNY] in der Zeitzone aus der [PreConfiguration]. */
    val validTimeLocal: ClosedRange<LocalTime>
        get() = validTimeNY.switchTimeZone(newYorkTimezone, PreConfiguration.state.value.timezone)

    // --- Checklisten-Schritte ---

    val stepWeekdayTime = ChecklistStep(ChecklistStepKey.WEEKDAY_TIME_WINDOW)

    val stepGap = ChecklistStep(ChecklistStepKey.MARKET_CONDITION)

    val stepOption = ChecklistStep(ChecklistStepKey.OPTION_CONTRACT)

    /**
     * The checklist starts with the steps in this order: weekday and time window, market
     * condition, option contract.
     */
    val state: MutableStateFlow<ChecklistStrategyState>
        = MutableStateFlow(
            ChecklistStrategyState(steps = listOf(stepWeekdayTime, stepGap, stepOption)))

    /** Strategiebezogene Alerts. */
    val alerts: MutableSharedFlow<StrategyAlert>
        = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)

    /** Optionswahl aus der letzten erfolgreichen Ermittlung in [determineAndPublishPreview]. */
    internal var lastDetermined: SelectedOption? = null

    /**
     * A null status keeps the current status. The message is always replaced, so passing a null
     * message clears it.
     */
    internal val report: (StrategyStatus?, StrategyMessage?) -> Unit = { newStatus, msg ->
        state.update { it.copy(status = newStatus ?: it.status, message = msg) }
    }

    /**
     * Setzt alle Prüfungen zurück und ermittelt danach nur die Option.
     *
     * [confirmedContract]: bereits bestätigter Kontrakt; ist er gesetzt, wird keine Option ermittelt.
     */
    suspend fun skipPreConditions(market: Market, confirmedContract: Option? = null) {
        // The finally block returns the status to Idle even when the lookup throws or the
        // coroutine is cancelled.
        try {
            // Steps are reset before the state is marked as ignored, so no earlier checklist
            // result remains visible.
            state.update {
                it.resetSteps()
                    .copy(
                        status = StrategyStatus.Running,
                        message = null,
                        ignored = true,
                    )
            }
            // A confirmed contract marks the option step as successful without any market lookup,
            // and the preview is left untouched.
            if (confirmedContract != null) {
                setStep(stepOption,
                    ChecklistStepStatus.Success(StrategyMessage.ContractConfirmed(confirmedContract.symbol)))
            } else {
                determineAndPublishPreview(market)
            }
        } finally {
            state.update { it.copy(status = StrategyStatus.Idle) }
        }
    }

    /**
     * Each step change goes through state.update, so concurrent updates to other fields are not
     * lost.
     */
    internal fun setStep(step: ChecklistStep, stepStatus: ChecklistStepStatus) {
        state.update { it.updateStep(step, stepStatus) }
    }

    /** Markiert den Zustand als Fehler, weil das Konto nicht handelbar ist. */
    fun reportAccountNotTradable() {
        // Only the status and message change here; the steps and the preview keep their values.
        state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.AccountNotTradable) }
    }

    /**
     * Sucht den Verfall, der [dte] Tage am nächsten liegt, und darin den Put, dessen Delta in [deltaShortRange] liegt.
     */
    internal suspend fun determineOption(market: Market): Outcome<SelectedOption, StrategyMessage> {
        // Without a catalog, nothing else can be looked up, so the chain stops here.
        val catalog = market.catalog ?: return Err(StrategyMessage.NoMarketData(underlying.symbol, true))
        // Picks the expiration whose distance in days from today in New York is closest to dte.
        // For example, on a Monday with dte 4, Wednesday (off by 2) loses to Friday (off by 0). On
        // a tie, minByOrNull keeps the first one in the catalog's order.
        val expiry = catalog.getOptionExpirations(underlying)
            .minByOrNull { abs(it.toEpochDays() - today(newYorkTimezone).toEpochDays() - dte) }
            ?: return Err(StrategyMessage.NoExpirationFound(dte))
        // Only MarketDataNotAvailableException is turned into an Err; any other exception passes
        // to the caller.
        val underlyingPrice = try {
            market.prices.getPrice(underlying)
        } catch (e: MarketDataNotAvailableException) {
            logger.warn(e) { "4DTE: keine Marktdaten für ${underlying.symbol}" }
            return Err(e.toStrategyMessage(underlying.symbol))
        }
        // A price object without a price is treated the same as a missing one.
        val spot = underlyingPrice?.price ?: return Err(StrategyMessage.NoSpotPrice(underlying.symbol))
        // The search receives the spot price, and the results are sorted by ascending strike
        // before the delta search.
        val otmPuts = catalog.searchOptions(
            underlying,
            expiry,
            spot = spot,
            right = Right.PUT,
            tradingClass = tradingClass,
        ).sortedBy { it.strike }
        // The target delta is the midpoint of the range. With the default of -0.25 to -0.20, the
        // target is -0.225.
        val found = try {
            findOptionByDelta(
                market.prices,
                otmPuts,
                (deltaShortRange.start + deltaShortRange.endInclusive) / 2,
                deltaShortRange,
            )
        } catch (e: MarketDataNotAvailableException) {
            logger.warn(e) { "4DTE: keine Marktdaten für ${underlying.symbol}-Optionen" }
            return Err(e.toStrategyMessage(underlying.symbol, true))
        }
        // A match with UNCERTAIN confidence is rejected just like having no match at all.
        val option = found?.takeIf { it.confidence != Confidence.UNCERTAIN }?.best
            ?: return Err(StrategyMessage.NoOptionInDeltaRange(deltaShortRange.start, deltaShortRange.endInclusive))
        // Even a matching option fails if it has no price, because SelectedOption needs a concrete
        // price.
        val price = market.prices.getOptionPrice(option)?.price
            ?: return Err(StrategyMessage.NoMarketData(option.symbol, true))
        // The catalog's tick size is stored with the option, so it travels with the selection.
        return Ok(SelectedOption(option, price.toDouble(), catalog.getTickSize(option)))
    }

    /**
     * The stop-loss text shows sl as a whole-number percentage: the default of -0.75 appears as 75
     * %. The contractChanged flag is passed unchanged into the preview.
     */
    internal fun buildPreview(selected: SelectedOption, contractChanged: Boolean = false): OrderPreview =
        OrderPreview(
            listOf(selected.option),
            listOf(
                "Entry: Verkauf ${selected.option.symbol} als Market-Order über IB-Algo „Adaptive“ (normal)",
                "Stop Loss: Stop-Order bei ${"%.0f".format(abs(sl) * 100)}" +
                    " % der Prämieneinnahme (GTC; wird nach der Ausführung auf den tatsächlichen Einstiegspreis readjustiert)",
                "Time-Exit: Market-Order ab ${selected.option.expiration} 15:50 $newYorkTimezone" +
                    ", falls ${underlying.symbol} unter dem Strike ${selected.option.strike.toMinScale()}" +
                    " notiert (GTC, OCA mit dem Stop Loss)",
            ),
            contractChanged = contractChanged,
        )

    /**
     * Does the lookup without touching state or lastDetermined, so the result is only returned to
     * the caller.
     */
    suspend fun buildOrderPreview(market: Market): Outcome<OrderPreview, StrategyMessage> {
        val selected = determineOption(market).getOrElse { return Err(it) }
        return Ok(buildPreview(selected))
    }

    /**
     * The message is set before the lookup, and lastDetermined is cleared so that a failed lookup
     * leaves no stale selection to reuse.
     */
    internal suspend fun determineAndPublishPreview(market: Market) {
        state.update { it.copy(message = StrategyMessage.DeterminingContracts(false)) }
        lastDetermined = null
        // On failure, the option step shows the error and any old preview is removed, so nothing
        // outdated stays visible.
        val selected = determineOption(market).getOrElse { msg ->
            setStep(stepOption, ChecklistStepStatus.Error(msg))
            state.update { it.copy(message = msg, orderPreview = null) }
            return
        }
        lastDetermined = selected
        // The success step shows the option symbol, and the preview is published together with the
        // CanPlaceTrade message.
        setStep(stepOption, ChecklistStepStatus.Success(StrategyMessage.Raw(selected.option.symbol)))
        state.update { it.copy(message = StrategyMessage.CanPlaceTrade, orderPreview = buildPreview(selected)) }
    }

    /**
     * Each call creates a new checker that works directly on this instance's state.
     */
    suspend fun checkPreConditions(market: Market, confirmedContract: Option? = null) =
        FourDTEStrategyCheckPreConditions(this, confirmedContract, market)()

    suspend fun placeOrder(
        desk: Desk,
        size: Int,
        transmit: Boolean,
        expectedContract: Option? = null,
        reuseLastDetermination: Boolean = false,
    ) {
        // The early exits use return@coroutineScope, which ends placeOrder without placing an
        // order.
        coroutineScope {
            // The cached selection is used only when reuse is requested. If the cache is null, the
            // option is looked up again.
            val reused = if (reuseLastDetermination) lastDetermined else null
            val selected = reused ?: determineOption(desk.market).getOrElse {
                // A failed lookup shows up only as Error status plus message; the checklist steps
                // stay unchanged.
                report(StrategyStatus.Error, it)
                return@coroutineScope
            }
            // Weicht die ermittelte Option von der angezeigten ab, wird nur die Vorschau aktualisiert.
            if (expectedContract != null && selected.option.symbol != expectedContract.symbol) {
                // The new option is cached so that a later call asking for reuse trades exactly
                // the contract now shown in the updated preview.
                lastDetermined = selected
                // contractChanged marks the preview so it can show that the contract differs from
                // the one the user saw.
                state.update { it.copy(orderPreview = buildPreview(selected, contractChanged = true)) }
                return@coroutineScope
            }
            lastDetermined = selected
            // The order is placed with the option chosen above, and reuseLastDetermination is
            // always passed as true, whatever the caller asked for.
            FourDTEStrategyPlaceOrder(desk, this@FourDTEStrategy, size, selected.option, transmit, reuseLastDetermination = true)()
        }
    }

    /** Eine kaufbare, konkret bepreiste Option – als Ergebnis von [determineOption]. */
    internal data class SelectedOption(
        val option: Option,
        /** Optionspreis zum Zeitpunkt der Ermittlung. */
        val price: Double,
        /** Tick-Schrittweite der Option. */
        val priceIncrement: PriceIncrement,
    )
}
