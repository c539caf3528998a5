/*
 * Runs one SPX 0DTE iron condor per New York trading day. checkPreConditions or skipPreConditions
 * fill the checklist steps in state and cache the day's signal and chosen condor. placeOrder then
 * opens the position, and monitorPosition, finishClosed or finishExpired close it out into the
 * journal. All progress is published by updating the single MutableStateFlow state, while alerts
 * carries order problems on a separate channel. lastSignal and lastCondor are filled by the
 * precheck and read later by placeOrder and the journal helpers. Prices are handled as positive
 * credit per condor, and money as credit times MULTIPLIER.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.TimeInForce
import com.weldenor.trading.common.contract.UnsupportedOrderException
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.observe.Confidence
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.today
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
import com.weldenor.trading.lot.business.strategy.state.SpxIronCondorMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.toStrategyMessage

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * SPX-0DTE-Iron-Condor.
 *
 * Checkliste: Handelstag/Zeitfenster, Gamma-Signal (netRank > 0,7 und hhiRank > 0,3, siehe
 * [SpxIronCondorSignal]), ES-Volumenfilter (`vol_z > -0,8`, siehe [SpxIronCondorVolumeFilter]) und
 * die Kontrakte: Short-Put und Short-Call per Ziel-Delta [SHORT_DELTA], Flügel [WING_WIDTH] Punkte
 * weiter außen, alle SPXW mit Verfall heute.
 *
 * Einstieg als Limit-Order auf den Combo-Mid, die bis zur Deadline nachgezogen wird; danach eine
 * GTC-Stop-Order bei [STOP_MULTIPLE] × Einnahme, die [monitorPosition] bis zum Settlement überwacht.
 * Jeder Handelstag bekommt eine Zeile im [journal].
 */
class SpxIronCondorStrategy {

    /** Ende eines überwachten Trades. */
    sealed interface Exit {
        /** Die Position lief bis zum Settlement. */
        data object Expired : Exit

        /** Der Stop wurde zu [closeCost] je Condor ausgeführt. */
        data class Stop(val closeCost: Double) : Exit
    }

    /** Die gewählten vier Kontrakte samt Deltas der Short-Legs. */
    internal data class Condor(
        val shortPut: Option,
        val longPut: Option,
        val shortCall: Option,
        val longCall: Option,
        val deltaPut: Double?,
        val deltaCall: Double?,
    ) {
        /**
         * Leg order is long put, short put, short call, long call, which is ascending strike.
         * comboOf in the companion rebuilds the same order and signs from a position's symbols.
         */
        val contracts: List<Option> get() = listOf(longPut, shortPut, shortCall, longCall)
        /**
         * Buying this combo once (+1 on the wings, -1 on the shorts) sells the condor, so a credit
         * shows as a negative combo price. stopOrder flips every sign to buy the condor back.
         */
        val combo: Combo get() = Combo(1 to longPut, -1 to shortPut, -1 to shortCall, 1 to longCall)
    }

    /**
     * Only settings.contracts is read here, as the preview quantity; placeOrder takes its quantity
     * as an argument instead.
     */
    var settings: SpxIronCondorSettings = SpxIronCondorSettings()

    /**
     * These instances are both the initial step list of state and the keys that setStep passes to
     * updateStep, so each step must stay the same object.
     */
    val stepTradingDay = ChecklistStep(ChecklistStepKey.TRADING_DAY_TIME_WINDOW)
    val stepNetRank = ChecklistStep(ChecklistStepKey.DEALER_GAMMA_NET_RANK)
    val stepHhiRank = ChecklistStep(ChecklistStepKey.DEALER_GAMMA_HHI_RANK)
    val stepVolume = ChecklistStep(ChecklistStepKey.VOLUME_Z_FILTER)
    val stepOption = ChecklistStep(ChecklistStepKey.OPTION_CONTRACTS)

    /** Writable for the monitor ([SpxIronCondorStrategyMonitorPosition]), read-only for everyone else. */
    val state = MutableStateFlow(
        ChecklistStrategyState(steps = listOf(stepTradingDay, stepNetRank, stepHhiRank, stepVolume, stepOption)),
    )

    /**
     * With no replay, alerts emitted while nobody collects are lost. tryEmit also returns false
     * and drops the alert when collectors fall more than eight behind.
     */
    val alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)

    /**
     * Holds the daily rows and also the open position that placeOrder saves and journalTrade
     * clears after the final row.
     */
    val journal = SpxIronCondorJournal()

    /** Last known state of the stop order placed by [placeOrder]; the monitor starts from it. */
    var lastStopState: OrderState.Active? = null

    /** Signal of the day, kept for the journal rows. */
    private var lastSignal: SignalSnapshot? = null

    /**
     * Condor of the last successful preview. placeOrder reuses it when verifyChainMatch is false
     * instead of reading the chain again. It is never cleared, so a later failed preview leaves
     * the older condor in place.
     */
    private var lastCondor: Condor? = null

    /** Manual window [MANUAL_WINDOW_NY] in the configured time zone. */
    val manualWindowLocal: ClosedRange<LocalTime>
        get() {
            // Converts today's New York window to the configured zone, so the result follows
            // daylight-saving differences. With a zone six hours ahead of New York, 10:30..15:00
            // becomes 16:30..21:00.
            val zone = PreConfiguration.state.value.timezone
            val day = today(newYorkTimezone)
            fun local(t: LocalTime) = day.atTime(t).toInstant(newYorkTimezone).toLocalDateTime(zone).time
            return local(MANUAL_WINDOW_NY.start)..local(MANUAL_WINDOW_NY.endInclusive)
        }

    /**
     * Status defaults to Running, so a caller that passes only a message also marks the strategy
     * as busy.
     */
    fun announce(message: StrategyMessage, status: StrategyStatus = StrategyStatus.Running) {
        state.update { it.copy(status = status, message = message) }
    }

    fun reportAccountNotTradable() {
        announce(StrategyMessage.AccountNotTradable, StrategyStatus.Error)
    }

    /**
     * updateStep runs inside the atomic update, so concurrent writers do not lose each other's
     * step changes.
     */
    private fun setStep(step: ChecklistStep, status: ChecklistStepStatus) {
        state.update { it.updateStep(step, status) }
    }

    /**
     * Runs the whole checklist. [scheduledWindow] replaces the manual window for the time check;
     * until [tolerateMacroUntil] an unavailable signal is only a warning, so a scheduled run is
     * not abandoned before its retry limit.
     */
    suspend fun checkPreConditions(
        market: Market,
        expectedContracts: List<Option>? = null,
        scheduledWindow: ClosedRange<LocalTime> = MANUAL_WINDOW_NY,
        tolerateMacroUntil: Instant? = null,
    ) {
        // resetSteps clears the results of an earlier run before any step runs, so a later step
        // never shows a stale success from last time.
        state.update { it.resetSteps().copy(status = StrategyStatus.Running, message = StrategyMessage.StartingPrecheck) }
        try {
            // Both the day and the clock are taken in New York time, whatever zone is configured.
            val day = today(newYorkTimezone)
            val nowNy = now(newYorkTimezone).time

            // 1) Handelstag und Zeitfenster; ein Drawdown-Alarm im Journal pausiert die Strategie.
            val stats = runCatching { journal.stats() }.getOrNull()
            // The checks run in the order weekend, drawdown pause, time window, and only the first
            // failing one is reported. A journal whose stats cannot be read counts as not paused.
            val dayStatus = when {
                // kotlinx DayOfWeek runs MONDAY..SUNDAY, so ordinals 5 and 6 are Saturday and
                // Sunday.
                day.dayOfWeek.ordinal >= 5 -> ChecklistStepStatus.Error(SpxIronCondorMessage.NotTradingDay)
                stats != null && stats.paused -> ChecklistStepStatus.Error(
                    SpxIronCondorMessage.StrategyPaused(
                        (stats.maxDrawdownPerContract ?: 0.0).fmt2(),
                        SpxIronCondorStats.DRAWDOWN_PAUSE_LIMIT.fmt2(),
                    ),
                )
                // With the default manual window, 10:29 or 15:01 New York time fail here, and the
                // message names the window start.
                nowNy !in scheduledWindow -> ChecklistStepStatus.Error(
                    SpxIronCondorMessage.WaitingUntil(scheduledWindow.start.toString()),
                )
                else -> ChecklistStepStatus.Success(SpxIronCondorMessage.TradingDayOk)
            }
            // A failed day step does not stop the run. The signal, volume and contract steps below
            // still run unless market data throws.
            setStep(stepTradingDay, dayStatus)

            // 2) Gamma-Signal.
            val signalTolerated = tolerateMacroUntil != null && now() < tolerateMacroUntil
            // While tolerated, every signal failure becomes a warning on both rank steps. With
            // tolerateMacroUntil at 10:40, a failure at 10:35 warns, and one at 10:40 or later is
            // an error.
            val (netStep, hhiStep) = signalSteps(market, day, signalTolerated)
            setStep(stepNetRank, netStep)
            setStep(stepHhiRank, hhiStep)

            // 3) ES-Volumenfilter; der Wert des Signaldienstes wird nur verglichen.
            state.update { it.copy(message = SpxIronCondorMessage.ComputingVolume) }
            setStep(stepVolume, SpxIronCondorVolumeFilter.status(SpxIronCondorVolumeFilter.compute(market, day), null))

            // 4) Kontrakte.
            if (expectedContracts != null) {
                // Contracts passed by the caller are taken as confirmed without reading the chain,
                // and lastCondor and the preview stay unchanged.
                setStep(
                    stepOption,
                    ChecklistStepStatus.Success(StrategyMessage.ContractConfirmed(expectedContracts.joinToString(" / ") { it.symbol })),
                )
            } else {
                // A null deadline means the preview is built however late the run is.
                determineAndPublishPreview(market, null)
            }
            // canPlaceOrder is evaluated on the state after all steps, inside the same atomic
            // update.
            state.update {
                it.copy(message = if (it.canPlaceOrder) StrategyMessage.CanPlaceTrade else StrategyMessage.PreconditionsNotMet)
            }
        } catch (e: MarketDataNotAvailableException) {
            // Only missing market data is caught here; its Error status survives the finally
            // block. Other exceptions propagate after finally has run.
            state.update { it.copy(status = StrategyStatus.Error, message = e.toStrategyMessage(Index.SPX.symbol)) }
        } finally {
            // Turns a normal end into Idle but keeps Error, so a failure stays visible until the
            // next run sets Running again.
            state.update { if (it.status == StrategyStatus.Running) it.copy(status = StrategyStatus.Idle) else it }
        }
    }

    /** Marks every filter as ignored and only determines (or confirms) the contracts. */
    suspend fun skipPreConditions(market: Market, expectedContracts: List<Option>? = null) {
        // ignored = true marks the checklist as bypassed. Unlike checkPreConditions, no
        // MarketDataNotAvailableException is caught here, so it leaves the function after finally
        // resets the status.
        state.update { it.resetSteps().copy(status = StrategyStatus.Running, ignored = true) }
        try {
            if (expectedContracts != null) {
                setStep(
                    stepOption,
                    ChecklistStepStatus.Success(StrategyMessage.ContractConfirmed(expectedContracts.joinToString(" / ") { it.symbol })),
                )
            } else {
                determineAndPublishPreview(market, null)
            }
        } finally {
            state.update { if (it.status == StrategyStatus.Running) it.copy(status = StrategyStatus.Idle) else it }
        }
    }

    /**
     * Returns the net-rank and hhi-rank statuses as a pair. Every early return gives the same
     * failure to both steps.
     */
    private suspend fun signalSteps(
        market: Market,
        day: LocalDate,
        tolerated: Boolean,
    ): Pair<ChecklistStepStatus, ChecklistStepStatus> {
        fun failed(message: StrategyMessage) = if (tolerated) {
            ChecklistStepStatus.Warning(message) to ChecklistStepStatus.Warning(message)
        } else {
            ChecklistStepStatus.Error(message) to ChecklistStepStatus.Error(message)
        }
        // A null or blank license key fails before any spot lookup or network request.
        val licenseKey = PreConfiguration.state.value.licenseKey?.takeIf { it.isNotBlank() }
            ?: return failed(SpxIronCondorMessage.NoLicenseKey)
        // spots supplies the two spot values the service is queried with. Its Err message becomes
        // both step results unchanged.
        val (spot1000, spot1030) = when (val spots = SpxIronCondorSignal.spots(market, day)) {
            is Outcome.Err -> return failed(spots.error)
            is Outcome.Ok -> spots.value
        }
        // The message is set before the request, so it stays visible for as long as the fetch
        // takes.
        state.update { it.copy(message = SpxIronCondorMessage.FetchingSignal(SpxIronCondorSignal.serviceBaseUrl())) }
        val response = when (val fetched = SpxIronCondorSignal.fetch(licenseKey, day, spot1000, spot1030)) {
            is Outcome.Err -> return failed(fetched.error)
            is Outcome.Ok -> fetched.value
        }
        val snapshot = when (val s = SpxIronCondorSignal.snapshot(response)) {
            is Outcome.Err -> return failed(s.error)
            is Outcome.Ok -> s.value
        }
        // Stored only after the whole chain has succeeded. A failed fetch keeps whatever snapshot
        // an earlier success left, and later journal rows and positions read that one.
        lastSignal = snapshot
        return SpxIronCondorSignal.steps(snapshot)
    }

    /**
     * Determines the condor and publishes it as preview; only while [until] (if given) has not
     * passed, otherwise the option step fails with [SpxIronCondorMessage.EntryTooLate].
     */
    suspend fun determineAndPublishPreview(market: Market, until: Instant?) {
        // With until at 10:50, a call at 10:51 sets this error and leaves lastCondor and the
        // previous preview untouched.
        if (until != null && now() > until) {
            setStep(stepOption, ChecklistStepStatus.Error(SpxIronCondorMessage.EntryTooLate(until.toString())))
            return
        }
        state.update { it.copy(message = StrategyMessage.DeterminingContracts(true)) }
        // On error only the step changes; an orderPreview from an earlier success stays in state.
        when (val result = determineCondor(market)) {
            is Outcome.Err -> setStep(stepOption, ChecklistStepStatus.Error(result.error))
            is Outcome.Ok -> {
                lastCondor = result.value
                setStep(
                    stepOption,
                    ChecklistStepStatus.Success(StrategyMessage.ContractConfirmed(result.value.combo.symbol)),
                )
                state.update { it.copy(orderPreview = preview(result.value)) }
            }
        }
    }

    /** The preview from the current market, without touching the state. */
    suspend fun buildOrderPreview(market: Market): Outcome<OrderPreview, StrategyMessage> =
        when (val result = determineCondor(market)) {
            is Outcome.Err -> Err(result.error)
            is Outcome.Ok -> Ok(preview(result.value))
        }

    /**
     * Plain text lines for display. The quantity comes from settings, while placeOrder may be
     * called with another one.
     */
    private fun preview(condor: Condor) = OrderPreview(
        contracts = condor.contracts,
        orders = listOf(
            "Entry: Verkauf Iron Condor ${condor.combo.symbol} als Limit-Order zum Combo-Mid, " +
                "nachgezogen bis $ENTRY_DEADLINE_NY $newYorkTimezone",
            "Stop: GTC-Stop-Order bei ${STOP_MULTIPLE.fmt2()} × Prämieneinnahme",
            "Settlement: Verfall $SETTLEMENT_NY $newYorkTimezone",
        ),
        quantity = settings.contracts,
    )

    /**
     * Picks the short legs by delta from today's SPXW chain around the spot and adds wings exactly
     * WING_WIDTH further out. Each checked failure returns a message instead of throwing.
     */
    private suspend fun determineCondor(market: Market): Outcome<Condor, StrategyMessage> {
        val spot = market.prices.getPrice(Index.SPX)?.price?.toDouble()
            ?: return Err(StrategyMessage.NoSpotPrice(Index.SPX.symbol))
        val day = today(newYorkTimezone)
        // A spot of 5900 gives a window of 160, so strikes 5740..6060 are requested. This leaves
        // room for a wing 10 points beyond a short up to 150 points away.
        val window = STRIKE_WINDOW + WING_WIDTH
        val chain = market.catalog.getOptions(
            underlying = Index.SPX,
            expiration = day,
            minStrike = (spot - window).toXBigNum(),
            maxStrike = (spot + window).toXBigNum(),
            tradingClass = TRADING_CLASS,
        )
        if (chain.isEmpty()) return Err(SpxIronCondorMessage.NoZeroDteChain)
        // Puts must be strictly below spot and calls strictly above, so a strike equal to spot is
        // in neither list. Both lists are sorted ascending.
        val puts = chain.filter { it.right == Right.PUT && it.strike.toDouble() < spot }.sortedBy { it.strike }
        val calls = chain.filter { it.right == Right.CALL && it.strike.toDouble() > spot }.sortedBy { it.strike }

        // Put deltas are negative, so the target is -0.15 within -0.20..-0.10. A match marked
        // UNCERTAIN is treated as no match.
        val shortPut = findOptionByDelta(market.prices, puts, -SHORT_DELTA, -SHORT_DELTA_MAX..-SHORT_DELTA_MIN)
            ?.takeIf { it.confidence != Confidence.UNCERTAIN }
            ?: return Err(SpxIronCondorMessage.NoShortStrike(Right.PUT.name, (-SHORT_DELTA).fmt2()))
        val shortCall = findOptionByDelta(market.prices, calls, SHORT_DELTA, SHORT_DELTA_MIN..SHORT_DELTA_MAX)
            ?.takeIf { it.confidence != Confidence.UNCERTAIN }
            ?: return Err(SpxIronCondorMessage.NoShortStrike(Right.CALL.name, SHORT_DELTA.fmt2()))
        // best is the chosen contract and value goes into deltaPut or deltaCall. A result without
        // a contract fails the same way as a missing strike.
        val sp = shortPut.best ?: return Err(SpxIronCondorMessage.NoShortStrike(Right.PUT.name, (-SHORT_DELTA).fmt2()))
        val sc = shortCall.best ?: return Err(SpxIronCondorMessage.NoShortStrike(Right.CALL.name, SHORT_DELTA.fmt2()))

        // The wing must exist exactly, within 0.001 for the double compare. A short put at 5850
        // needs a 5840 put in the list, and no nearer strike is taken instead.
        val longPut = puts.firstOrNull { abs(it.strike.toDouble() - (sp.strike.toDouble() - WING_WIDTH)) < 0.001 }
            ?: return Err(SpxIronCondorMessage.NoWingStrike(Right.PUT.name, sp.strike.toDouble().fmt2(), WING_WIDTH.fmt2()))
        val longCall = calls.firstOrNull { abs(it.strike.toDouble() - (sc.strike.toDouble() + WING_WIDTH)) < 0.001 }
            ?: return Err(SpxIronCondorMessage.NoWingStrike(Right.CALL.name, sc.strike.toDouble().fmt2(), WING_WIDTH.fmt2()))
        // Keeps the whole put side strictly below the call side.
        if (sp.strike >= sc.strike) {
            return Err(SpxIronCondorMessage.ImplausibleStrikes("${sp.symbol} ≥ ${sc.symbol}"))
        }
        return Ok(Condor(sp, longPut, sc, longCall, shortPut.value, shortCall.value))
    }

    /**
     * Places the condor: a limit order on the combo mid, chased towards the bid each [CHASE_STEP]
     * until it fills or [deadline] passes, then the stop order. Returns the open position, or null
     * when nothing was opened (the reason goes to [onEntryAbandon]).
     */
    suspend fun placeOrder(
        desk: Desk,
        quantity: Int,
        transmit: Boolean,
        deadline: Instant,
        overrideContracts: List<Option>?,
        verifyChainMatch: Boolean,
        onEntryAbandon: (suspend (String) -> Unit)? = null,
    ): SpxIronCondorOpenPosition? {
        // Without an order manager nothing is placed and the callback gets a short reason code.
        // The other abandon paths pass codes like this too.
        val orders = desk.orders ?: run {
            reportAccountNotTradable()
            onEntryAbandon?.invoke("AccountNotTradable")
            return null
        }
        // The bounds are inclusive: 0 and 1001 are rejected before any quote or chain access.
        if (quantity !in 1..1000) {
            announce(StrategyMessage.InvalidQuantity(quantity), StrategyStatus.Error)
            onEntryAbandon?.invoke("InvalidQuantity")
            return null
        }
        try {
            // Precedence is an explicit four-contract list, then the cached preview condor when
            // verification is off, then a fresh chain lookup. A list of another size falls through
            // to the later branches. A four-item list without two puts and two calls makes
            // condorOf throw, and this function does not catch that.
            val condor = when {
                overrideContracts != null && overrideContracts.size == 4 -> condorOf(overrideContracts)
                !verifyChainMatch && lastCondor != null -> lastCondor!!
                else -> when (val determined = determineCondor(desk.market)) {
                    is Outcome.Err -> {
                        announce(determined.error, StrategyStatus.Error)
                        onEntryAbandon?.invoke("NoContracts")
                        return null
                    }
                    is Outcome.Ok -> determined.value
                }
            }
            val combo = condor.combo
            val quote = desk.prices.getBidAsk(combo, COMBO_QUOTE_TIMEOUT)
            // The mid becomes a positive credit whatever its sign. If no quote arrives within the
            // timeout, the entry is abandoned.
            val midAtEntry = quote?.mid?.let { creditOf(it) } ?: run {
                announce(SpxIronCondorMessage.NoComboQuote, StrategyStatus.Error)
                onEntryAbandon?.invoke("NoComboQuote")
                return null
            }
            // The range 0.50..8.00 per condor is inclusive. A mid of -0.40 gives a credit of 0.40
            // and is refused.
            if (midAtEntry < MIN_CREDIT || midAtEntry > MAX_CREDIT) {
                announce(SpxIronCondorMessage.ImplausibleCredit(midAtEntry.fmt2(), MIN_CREDIT.fmt2(), MAX_CREDIT.fmt2()), StrategyStatus.Error)
                onEntryAbandon?.invoke("ImplausibleCredit")
                return null
            }
            // The stop reference is fixed before the entry, so saveTrade can store the stop text
            // now. The same reference is reused when the real stop is placed after the fill.
            val stopOrderRef = randomStringByKotlinRandom(32)
            val entryRef = randomStringByKotlinRandom(32)
            // A combo that sells the condor is bought at a negative (credit) price.
            var limitCredit = roundToTick(midAtEntry)
            // Quantity is positive and the limit is negative: buying the combo at -1.35 collects
            // 1.35 per condor.
            var entry = Order(combo, quantity.toXBigNum(), OrderType.Limit((-limitCredit).toXBigNum()), orderRef = entryRef)
            // The stop saved here is a draft at the mid-based level; the placed stop later uses
            // the actual fill credit. A storage failure is logged and leaves tradeUuid null
            // without stopping the entry.
            val tradeUuid = runCatching {
                saveTrade(condor, entry, stopOrder(combo, quantity, roundToTick(midAtEntry * STOP_MULTIPLE), stopOrderRef), desk.accountNumber)
            }.onFailure { logger.error(it) { "SPX Iron Condor: Trade nicht speicherbar" } }.getOrNull()
            announce(StrategyMessage.PlacingOrder)
            // With transmit false the order is only staged. The function then returns null below
            // with status Success and without calling onEntryAbandon.
            val placed = orders.place(OrderTree.Single(entry), desk.accountNumber, transmit)
            var entryState = placed.getState(entry)
            if (entryState is OrderState.Rejected) {
                announce(StrategyMessage.OrderRejected(OrderLabel.ENTRY, entryState.reason), StrategyStatus.Error)
                alerts.tryEmit(StrategyAlert.EntryFailed(OrderEvent.REJECTED, entryState.reason))
                onEntryAbandon?.invoke("EntryRejected")
                return null
            }
            if (!transmit) {
                announce(SpxIronCondorMessage.StagedWithoutMonitoring, StrategyStatus.Success)
                return null
            }
            // Each pass first waits CHASE_STEP, so the first state check comes 20 seconds after
            // placing. The loop ends only by a fill, an abandon or an exception.
            var attempt = 0
            var fillCredit: Double? = null
            while (fillCredit == null) {
                delay(CHASE_STEP)
                // Only Active states are refreshed from the order manager; any other state is
                // judged as it is.
                val current = (entryState as? OrderState.Active)?.let { orders.currentState(it) } ?: entryState
                if (current is OrderState.Filled) {
                    fillCredit = creditOf(current.avgFillPrice)
                    break
                }
                // Any state that is neither Filled nor Active ends the attempt without placing a
                // stop order.
                if (current !is OrderState.Active) {
                    announce(StrategyMessage.UnexpectedOrderState(OrderLabel.ENTRY, current.toString()), StrategyStatus.Error)
                    onEntryAbandon?.invoke("EntryNotActive")
                    return null
                }
                // From the deadline on, the order is no longer replaced: it is cancelled and its
                // state read again. A fill that raced the cancel is still taken as the entry.
                if (now() >= deadline) {
                    // An entry that already ended (cancelled, partly cancelled) needs no cancel.
                    val afterCancel = if (current.isTerminal()) current else {
                        // Failures of both cancel and re-read are swallowed. A failed re-read
                        // gives null, which keeps the loop going.
                        runCatching { orders.cancel(current) }
                        runCatching { orders.currentState(current) }.getOrNull()
                    }
                    if (afterCancel is OrderState.Filled) {
                        fillCredit = creditOf(afterCancel.avgFillPrice)
                        break
                    }
                    if (afterCancel == null || !afterCancel.isTerminal()) {
                        // The entry may still fill: keep watching it and retry the cancel on the next step.
                        entryState = current
                        // Keeping entryState as current makes the next pass refresh this order
                        // and, with the deadline still passed, try the cancel again.
                        continue
                    }
                    announce(SpxIronCondorMessage.EntryNotFilled(deadline.toString()), StrategyStatus.Error)
                    onEntryAbandon?.invoke("EntryNotFilled")
                    return null
                }
                // Chase: one tick less credit per step, never below the bid of the combo.
                val mid = desk.prices.getBidAsk(combo, COMBO_QUOTE_TIMEOUT)?.mid?.let { creditOf(it) } ?: midAtEntry
                // With mid 1.40 and limit 1.40, the floor is 1.10 and next is 1.35. Later steps go
                // down to 1.10, after which next equals the limit and no replace happens. If the
                // mid drops to 1.00, the floor becomes 0.70 and next jumps to 0.95.
                val floor = max(MIN_CREDIT, mid - CHASE_MAX_GIVE)
                val next = max(floor, roundToTick(min(limitCredit, mid) - TICK))
                if (next != limitCredit) {
                    attempt++
                    limitCredit = next
                    entry = entry.copy(orderType = OrderType.Limit((-limitCredit).toXBigNum()))
                    announce(SpxIronCondorMessage.ChasingEntry(limitCredit.fmt2(), mid.fmt2(), attempt))
                    // replace returns the new state that the next pass polls; attempt counts only
                    // real replacements.
                    entryState = orders.replace(current, entry)
                } else {
                    entryState = current
                }
            }
            val credit = fillCredit!!
            // The live stop uses the fill, not the mid: a 1.35 fill gives a stop at 2.70 per
            // condor.
            val stopLevel = roundToTick(credit * STOP_MULTIPLE)
            val stop = stopOrder(combo, quantity, stopLevel, stopOrderRef)
            // The stop is always transmitted. Whatever its resulting state, the position is still
            // journaled and returned, so after a rejected stop the alert and the log are the only
            // signs.
            val stopPlaced = orders.place(OrderTree.Single(stop), desk.accountNumber, true)
            when (val s = stopPlaced.getState(stop)) {
                is OrderState.Active -> lastStopState = s
                is OrderState.Rejected -> {
                    alerts.tryEmit(StrategyAlert.StopLossInactive(OrderEvent.REJECTED, s.reason))
                    logger.error { "SPX Iron Condor: Stop-Order abgelehnt (${s.reason}) — Position ungesichert" }
                }
                else -> alerts.tryEmit(StrategyAlert.StopLossInactive(OrderEvent.NOT_FOUND))
            }
            // The signal fields are null when no signal has been fetched in this instance.
            val signal = lastSignal
            val position = SpxIronCondorOpenPosition(
                date = today(newYorkTimezone).toString(),
                account = desk.ref.value,
                contracts = quantity,
                shortPut = condor.shortPut.symbol,
                longPut = condor.longPut.symbol,
                shortCall = condor.shortCall.symbol,
                longCall = condor.longCall.symbol,
                spot1030 = signal?.spot1030,
                deltaPut = condor.deltaPut,
                deltaCall = condor.deltaCall,
                midAtEntry = midAtEntry,
                fillCredit = credit,
                fillTime = now().toString(),
                stopLevel = stopLevel,
                signalNetRank = signal?.netRank,
                signalHhiRank = signal?.hhiRank,
                tradeUuid = tradeUuid,
                stopOrderRef = stopOrderRef,
            )
            // The journal keeps this open position until journalTrade writes the final row and
            // clears it.
            journal.saveOpenPosition(position)
            announce(SpxIronCondorMessage.EntryFilled(credit.fmt2(), stopLevel.fmt2()), StrategyStatus.Running)
            return position
        } catch (e: MarketDataNotAvailableException) {
            // These catches cover the whole block, so they can also end the function after the
            // entry was already placed.
            announce(e.toStrategyMessage(Index.SPX.symbol), StrategyStatus.Error)
            onEntryAbandon?.invoke("NoMarketData")
            return null
        } catch (e: UnsupportedOrderException) {
            announce(e.toStrategyMessage(), StrategyStatus.Error)
            onEntryAbandon?.invoke("OrderNotSupported")
            return null
        }
    }

    /** Buys the condor back once its price reaches [stopLevel] per condor. */
    private fun stopOrder(combo: Combo, quantity: Int, stopLevel: Double, orderRef: String) = Order(
        Combo(combo.legs.map { it.copy(quantity = -it.quantity) }),
        quantity.toXBigNum(),
        OrderType.Stop(stopLevel.toXBigNum()),
        tif = TimeInForce.GTC,
        orderRef = orderRef,
    )

    /**
     * Roles are assigned by strike order, not list order: the higher put and the lower call are
     * the shorts. Deltas are unknown here, so the position and journal get null deltas.
     */
    private fun condorOf(contracts: List<Option>): Condor {
        val puts = contracts.filter { it.right == Right.PUT }.sortedBy { it.strike }
        val calls = contracts.filter { it.right == Right.CALL }.sortedBy { it.strike }
        require(puts.size == 2 && calls.size == 2) { "Iron Condor braucht zwei Puts und zwei Calls: $contracts" }
        return Condor(puts[1], puts[0], calls[0], calls[1], null, null)
    }

    /** Persists strategy, trade and both order texts (entry and stop) before anything is placed. */
    private fun saveTrade(condor: Condor, entry: Order, stop: Order, accountNumber: String?): String =
        CreateTradeAndOrderCmd(
            {
                // Finds the strategy record by STRATEGY_IDENT or creates it, then a trade named by
                // date and short strikes. Both order texts are stored under their orderRef, so
                // both refs must be non-null. The result is the trade's UUID as a string.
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
                    { it.setRef(STRATEGY_IDENT) },
                    strategy,
                    "SPX IC ${today(newYorkTimezone)} ${condor.shortPut.strike}/${condor.shortCall.strike}",
                    true,
                    "autocreated ${now()}",
                ).execute().trade
            },
            arrayOf(
                entry.orderRef!! to OrderTextFormat.format(entry),
                stop.orderRef!! to OrderTextFormat.format(stop),
            ),
            accountNumber,
        ).execute().trade.getUuid().toString()

    /** Watches [position] until the stop fills or settlement; see [SpxIronCondorStrategyMonitorPosition]. */
    suspend fun monitorPosition(position: SpxIronCondorOpenPosition, desks: StateFlow<Map<AccountKey, Desk>>): Exit =
        coroutineScope { SpxIronCondorStrategyMonitorPosition(position, this@SpxIronCondorStrategy, desks)(this) }

    /** The open stop order with [orderRef] among the account's open orders, if any. */
    suspend fun findStopOrder(orders: IOrderManager, accountNumber: String?, orderRef: String?): OrderState.Active? {
        // Without a reference no lookup is made. Otherwise the first open order with the same
        // orderRef is returned.
        orderRef ?: return null
        val (_, tracked) = orders.fetchOpen(accountNumber)
        return tracked.active.entries.firstOrNull { it.key.orderRef == orderRef }?.value
    }

    /** Writes the no-trade row of today (append-only: a day that has a row keeps it). */
    fun journalNoTrade(reason: String) {
        // The signal fields may come from an earlier successful fetch or be null.
        val signal = lastSignal
        // A write failure is only logged and shown as the state message; the caller is not told.
        runCatching {
            journal.append(
                SpxIronCondorJournalEntry.noTrade(today(newYorkTimezone), reason, signal?.trade, signal?.netRank, signal?.hhiRank),
            )
        }.onFailure {
            logger.warn(it) { "SPX Iron Condor: Journalzeile nicht schreibbar" }
            state.update { s -> s.copy(message = SpxIronCondorMessage.JournalWriteFailed(it.message)) }
        }
    }

    /** The stop closed the position at [closeCost] per condor. */
    fun finishClosed(position: SpxIronCondorOpenPosition, exit: Exit.Stop, closeCost: Double, maxAdverseCloseCost: Double?) {
        // A fill of 1.35 bought back at 2.70 gives (1.35 - 2.70) × 100 = -135 per condor. The
        // closeCost argument is used here; exit only supplies its class name to the message.
        val pnl = (position.fillCredit - closeCost) * MULTIPLIER
        journalTrade(position, SpxIronCondorJournalEntry.EXIT_STOP, closeCost, pnl, maxAdverseCloseCost)
        announce(
            SpxIronCondorMessage.PositionClosed(closeCost.fmt2(), pnl.fmt2(), exit::class.simpleName ?: SpxIronCondorJournalEntry.EXIT_STOP),
            StrategyStatus.Success,
        )
    }

    /**
     * The position expired: its value is the intrinsic value of the condor at the SPX settlement
     * spot (the wing caps the loss at the width).
     */
    suspend fun finishExpired(
        position: SpxIronCondorOpenPosition,
        desks: StateFlow<Map<AccountKey, Desk>>,
        maxAdverseCloseCost: Double?,
    ) {
        // The current SPX price at call time is taken as the settlement spot. Any failure or
        // missing price leaves spot null, which makes settlement and P&L null, but the row is
        // still written.
        val spot = runCatching {
            desks.awaitHealthyDesk(AccountKey(position.account), 30.seconds)?.prices?.getPrice(Index.SPX)?.price?.toDouble()
        }.getOrNull()
        val settlement = spot?.let { settlementValue(position, it) }
        val pnl = settlement?.let { (position.fillCredit - it) * MULTIPLIER }
        journalTrade(position, SpxIronCondorJournalEntry.EXIT_EXPIRED, settlement, pnl, maxAdverseCloseCost)
        announce(SpxIronCondorMessage.Expired(spot?.fmt2(), pnl?.fmt2()), StrategyStatus.Success)
    }

    /**
     * Appends the final row and then clears the open position inside one runCatching, so a failed
     * append leaves the open position stored.
     */
    private fun journalTrade(
        position: SpxIronCondorOpenPosition,
        reason: String,
        exitPrice: Double?,
        pnlPerContract: Double?,
        maxAdverseCloseCost: Double?,
    ) {
        // A symbol that parses to a contract other than Option gives a null strike column.
        fun strike(symbol: String) = (Contract.fromSymbol(symbol) as? Option)?.strike?.toDouble()
        runCatching {
            journal.append(
                SpxIronCondorJournalEntry(
                    date = position.date,
                    signalTrade = true,
                    netRank = position.signalNetRank,
                    hhiRank = position.signalHhiRank,
                    spot1030 = position.spot1030,
                    shortPut = strike(position.shortPut),
                    longPut = strike(position.longPut),
                    shortCall = strike(position.shortCall),
                    longCall = strike(position.longCall),
                    deltaPut = position.deltaPut,
                    deltaCall = position.deltaCall,
                    midAtEntry = position.midAtEntry,
                    fillCredit = position.fillCredit,
                    fillTime = position.fillTime,
                    slippageVsMid = position.slippageVsMid,
                    stopLevel = position.stopLevel,
                    exitReason = reason,
                    exitTime = now().toString(),
                    exitPrice = exitPrice,
                    pnlPerContract = pnlPerContract,
                    contracts = position.contracts,
                    pnlTotal = pnlPerContract?.let { it * position.contracts },
                    maxAdverseComboMid = maxAdverseCloseCost,
                    tradeUuid = position.tradeUuid,
                ),
            )
            journal.clearOpenPosition()
        }.onFailure {
            logger.warn(it) { "SPX Iron Condor: Journalzeile nicht schreibbar" }
            state.update { s -> s.copy(message = SpxIronCondorMessage.JournalWriteFailed(it.message)) }
        }
    }

    companion object {
        const val STRATEGY_IDENT = "spx_iron_condor"
        const val STRATEGY_NAME = "SPX Iron Condor"
        const val TRADING_CLASS = "SPXW"

        /** Signal fetch before the 10:30 close (the current price stands in); 10:25/10:30 per LotContracts. */
        val SIGNAL_TIME_NY = LocalTime(10, 25)
        val ENTRY_TIME_NY = LocalTime(10, 30)
        /** A scheduled run started after this time does not trade any more today. */
        val ENTRY_TOLERANCE_NY = LocalTime(10, 45)
        /** The entry limit order is chased until this time. */
        val ENTRY_DEADLINE_NY = LocalTime(10, 50)
        /** Until then an unavailable signal is retried instead of failing the run. */
        val SIGNAL_RETRY_UNTIL_NY = LocalTime(10, 40)
        val SETTLEMENT_NY = LocalTime(16, 0)
        val MANUAL_WINDOW_NY: ClosedRange<LocalTime> = LocalTime(10, 30)..LocalTime(15, 0)
        /**
         * Scheduled runs may begin at 10:25, five minutes before the manual window opens, and may
         * start up to 10:45.
         */
        val SCHEDULED_WINDOW_NY: ClosedRange<LocalTime> = SIGNAL_TIME_NY..ENTRY_TOLERANCE_NY
        val MONITOR_TICK = 5.seconds

        /**
         * Short legs target an absolute delta of 0.15 and are accepted between 0.10 and 0.20; the
         * put side uses the negated values.
         */
        internal const val SHORT_DELTA = 0.15
        internal const val SHORT_DELTA_MIN = 0.10
        internal const val SHORT_DELTA_MAX = 0.20
        internal const val WING_WIDTH = 10.0
        internal const val STRIKE_WINDOW = 150.0
        /**
         * Credits are per condor in index points; MULTIPLIER turns them into money per contract,
         * so a 1.35 credit is 135.
         */
        internal const val MIN_CREDIT = 0.50
        internal const val MAX_CREDIT = 8.0
        internal const val STOP_MULTIPLE = 2.0
        /**
         * TICK is both the rounding grid for every limit and stop price and the size of each chase
         * step.
         */
        internal const val TICK = 0.05
        /**
         * The chase may move at most this far below the current mid.
         */
        internal const val CHASE_MAX_GIVE = 0.30
        internal const val MULTIPLIER = 100.0
        private val CHASE_STEP = 20.seconds
        private val COMBO_QUOTE_TIMEOUT = 10.seconds

        /** The combo of an open position, rebuilt from its leg symbols. */
        fun comboOf(position: SpxIronCondorOpenPosition): Combo = Combo(
            1 to Contract.fromSymbol(position.longPut),
            -1 to Contract.fromSymbol(position.shortPut),
            -1 to Contract.fromSymbol(position.shortCall),
            1 to Contract.fromSymbol(position.longCall),
        )

        /** Credit (or cost) per condor from a combo price, whose sign only says buy or sell. */
        fun creditOf(price: XBigNum): Double = abs(price.toDouble())

        fun creditOf(price: Double): Double = abs(price)

        /** What the condor is worth at settlement for the SPX [spot]: the in-the-money part, capped by the wing. */
        internal fun settlementValue(position: SpxIronCondorOpenPosition, spot: Double): Double {
            // With puts 5890/5900 and calls 6000/6010: a spot of 5895 gives 5 - 0 = 5, a spot of
            // 5880 gives 20 - 10 = 10 (the wing width), and a spot between the shorts gives 0. A
            // symbol that is not an Option throws here.
            fun strike(symbol: String) = (Contract.fromSymbol(symbol) as Option).strike.toDouble()
            val putSide = (strike(position.shortPut) - spot).coerceAtLeast(0.0) -
                (strike(position.longPut) - spot).coerceAtLeast(0.0)
            val callSide = (spot - strike(position.shortCall)).coerceAtLeast(0.0) -
                (spot - strike(position.longCall)).coerceAtLeast(0.0)
            return putSide + callSide
        }

        /**
         * Math.round works on the tick count: 1.37 / 0.05 = 27.4 rounds to 27, giving 1.35, and
         * 2.74 gives 54.8, which rounds to 55 and gives 2.75.
         */
        private fun roundToTick(value: Double): Double = Math.round(value / TICK) * TICK
    }
}
