/*
 * Runs a four-leg options entry workflow and one-shot order placement, with every visible result
 * written into the single `_state` flow. `startSubscription` stores the scope and market, marks
 * the chain as loading and launches the underlying-price and option-chain jobs.
 * `restartStrikeSubscription` then launches one job per leg from the loaded puts or calls, keyed
 * by `StrikeType`, and `applyFilter` writes each leg's snapshot and tolerance flag. `placeOrder`
 * validates inputs and license limits, checks the live quote against the target, places a market
 * entry with optional exit children and waits for a terminal entry state. After a fill it
 * re-prices the exits from the actual fill price, while transient problems also go out on
 * `alerts`.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderCondition
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.state.OptionChainStatus
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.SmartEntryOptionsMessage
import com.weldenor.trading.lot.business.strategy.state.SmartEntryOptionsState
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.StrikeInfo

import java.util.concurrent.CancellationException

import kotlin.math.abs
import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

import mu.KotlinLogging

/**
 * `orderRef` is the reference of the entry order; the exit orders reuse it with the suffixes -TP,
 * -SLM and -TE.
 */
class SmartEntryOptionsStrategy(val orderRef: String = "LOT_SMARTENTRY") {
    private val _state = MutableStateFlow(SmartEntryOptionsState())
    /**
     * The public view is the same mutable flow; `stopSubscription` resets it to a fresh default
     * `SmartEntryOptionsState`.
     */
    val state: MutableStateFlow<SmartEntryOptionsState> = _state

    // Transiente Ereignisse (z. B. inaktive Protection-Orders), getrennt vom State.
    private val _alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)
    /**
     * `tryEmit` never suspends; when subscribers exist and the 8 extra slots are full, an alert is
     * not delivered and the result is ignored.
     */
    val alerts: SharedFlow<StrategyAlert> = _alerts

    /**
     * `scope` and `market` stay null until `startSubscription`; without them
     * `restartStrikeSubscription` cannot launch a leg job.
     */
    private var scope: CoroutineScope? = null
    private var market: Market? = null
    /**
     * Stays SPX until `startSubscription` overwrites it; `placeOrder`'s free-plan check reads this
     * field.
     */
    internal var underlying = SmartEntryUnderlying.SPX

    /**
     * Holds at most one job per leg, because every restart or stop cancels the previous job of
     * that type first.
     */
    private var jobUnderlyingPrice: Job? = null
    private var jobLoadOptions: Job? = null
    private var jobLongPut: Job? = null
    private var jobLongCall: Job? = null
    private var jobShortPut: Job? = null
    private var jobShortCall: Job? = null

    /**
     * Set by `restartStrikeSubscription`, removed by `stopStrikeSubscription`, and read by
     * `applyFilter` as the reference price.
     */
    private val targetPrices = mutableMapOf<StrikeType, XBigNum>()
    /**
     * A null or absent value disables the deviation check; entries survive leg restarts and are
     * cleared only in `stopSubscription`.
     */
    private val tolerances = mutableMapOf<StrikeType, Double?>()

    // Letzter Snapshot je Strike — die Toleranzanzeige wird beim Tolerance-Wechsel gegen diesen
    // Wert neu berechnet.
    internal val lastPriced = mutableMapOf<StrikeType, StrikeInfo?>()

    fun startSubscription(
        parentScope: CoroutineScope,
        underlying: SmartEntryUnderlying,
        market: Market,
    ) {
        this.scope = parentScope
        this.market = market
        this.underlying = underlying

        // Lademarker setzen, bis die Option-Chain geladen ist.
        _state.update { it.copy(optionChain = OptionChainStatus.LOADING) }
        // `scope` was assigned just above, so both launches run here.
        jobUnderlyingPrice = scope?.launch {
            collectUnderlyingPrice(market, underlying)
        }

        jobLoadOptions = scope?.launch {
            loadOptionChain(underlying, market)
        }
    }

    /**
     * Option-Chain nicht verfuegbar: alle Strikes leeren und die Strategie in den harten
     * Fehlerzustand setzen.
     */
    internal fun optionChainUnavailable(symbol: String, cause: Throwable?) {
        // Leg jobs, targets and snapshots are dropped before the state is emptied, so nothing from
        // the old chain remains to be re-applied.
        cancelStrikeJobs()
        _state.update {
            it.copy(
                optionChain = OptionChainStatus.UNAVAILABLE,
                puts = emptyList(), calls = emptyList(),
                longPutStrike = null, longCallStrike = null, shortPutStrike = null, shortCallStrike = null,
            )
        }
        // The status ends as Error; `fail` leaves all other fields of the state as just set.
        fail(StrategyMessage.NoMarketData(symbol, true), cause)
    }

    private fun cancelStrikeJobs() {
        // Tolerances are deliberately kept, so a user setting outlives a chain reload.
        jobLongPut?.cancel(); jobLongCall?.cancel(); jobShortPut?.cancel(); jobShortCall?.cancel()
        targetPrices.clear()
        lastPriced.clear()
    }

    /**
     * Setzt den Fehlerzustand mit [message]; [cause] geht nur ins Log.
     */
    internal fun fail(message: StrategyMessage, cause: Throwable? = null) {
        // With a cause the message is interpolated and the stack trace logged; otherwise the
        // logger's placeholder form is used.
        if (cause != null) logger.error("SmartEntryOptions: $message", cause) else logger.error("SmartEntryOptions: {}", message)
        // Only status and message change; leg snapshots and chain lists stay as they are.
        _state.update { it.copy(status = StrategyStatus.Error, message = message) }
    }

    /**
     * Cancels all jobs, forgets tolerances and replaces the whole state, so a later
     * `startSubscription` starts from defaults.
     */
    fun stopSubscription() {
        jobUnderlyingPrice?.cancel()
        jobLoadOptions?.cancel()
        cancelStrikeJobs()
        tolerances.clear()
        _state.update { SmartEntryOptionsState() }
        logger.info("canceled")
    }

    /**
     * Passing null turns the tolerance check off for that leg.
     */
    fun setTolerance(type: StrikeType, tolerance: Double?) {
        tolerances[type] = tolerance
        applyFilter(type)   // Anzeige sofort gegen den letzten Snapshot neu werten
    }

    /**
     * Schreibt den letzten Snapshot des Strikes in den State; bei Short-Strikes zusaetzlich, ob der
     * Mittelpreis innerhalb der eingestellten Toleranz zum Sollpreis liegt.
     */
    internal fun applyFilter(type: StrikeType) {
        // The leg is valid when any input is missing or the mid price lies within tolerance of the
        // target, e.g. mid 2.10, target 2.00, tolerance 0.05 gives 0.10 > 0.05, so invalid.
        val info = lastPriced[type]
        val tolerance = tolerances[type]
        val target = targetPrices[type]?.toDouble()
        val valid = info == null || tolerance == null || target == null ||
            abs(info.midPrice() - target) <= tolerance
        _state.update {
            // Long legs only receive the snapshot; the validity flag exists only for the two short
            // legs.
            when (type) {
                StrikeType.LONG_PUT -> it.copy(longPutStrike = info)
                StrikeType.LONG_CALL -> it.copy(longCallStrike = info)
                StrikeType.SHORT_PUT -> it.copy(shortPutStrike = info, shortPutStrikeValid = valid)
                StrikeType.SHORT_CALL -> it.copy(shortCallStrike = info, shortCallStrikeValid = valid)
            }
        }
    }

    /**
     * Baut den Snapshot eines Strikes inkl. Bid/Ask-Label.
     */
    internal fun toStrikeInfo(option: Option, bid: XBigNum?, ask: XBigNum?): StrikeInfo = StrikeInfo(
        option = option,
        priceDisplay = listOfNotNull(bid?.let { "Bid $it" }, ask?.let { "Ask $it" }).joinToString(" - "),
        bid = bid,
        ask = ask,
    )

    /**
     * Clears one leg completely and resets its short-leg flag to valid, so a removed leg no longer
     * shows as out of tolerance.
     */
    fun stopStrikeSubscription(type: StrikeType) {
        when (type) {
            StrikeType.LONG_PUT -> jobLongPut?.cancel()
            StrikeType.LONG_CALL -> jobLongCall?.cancel()
            StrikeType.SHORT_PUT -> jobShortPut?.cancel()
            StrikeType.SHORT_CALL -> jobShortCall?.cancel()
        }
        targetPrices.remove(type)
        // The key is kept with a null value; `placeOrder`'s lookup over `lastPriced.values`
        // tolerates such null entries.
        lastPriced[type] = null

        _state.update { s ->
            when (type) {
                StrikeType.LONG_PUT -> s.copy(longPutStrike = null)
                StrikeType.LONG_CALL -> s.copy(longCallStrike = null)
                StrikeType.SHORT_PUT -> s.copy(shortPutStrike = null, shortPutStrikeValid = true)
                StrikeType.SHORT_CALL -> s.copy(shortCallStrike = null, shortCallStrikeValid = true)
            }
        }
    }

    /**
     * Replaces one leg's subscription with a new target price; the tolerance for that leg is kept.
     */
    fun restartStrikeSubscription(type: StrikeType, targetPrice: XBigNum) {
        when (type) {
            StrikeType.LONG_PUT -> jobLongPut?.cancel()
            StrikeType.LONG_CALL -> jobLongCall?.cancel()
            StrikeType.SHORT_PUT -> jobShortPut?.cancel()
            StrikeType.SHORT_CALL -> jobShortCall?.cancel()
        }
        targetPrices[type] = targetPrice
        // Clearing the snapshot stops `applyFilter` and `placeOrder` from using the previous
        // strike's quote.
        lastPriced[type] = null

        // Alten Snapshot des Strikes sofort entfernen
        _state.update { s ->
            when (type) {
                StrikeType.LONG_PUT -> s.copy(longPutStrike = null)
                StrikeType.LONG_CALL -> s.copy(longCallStrike = null)
                // Unlike `stopStrikeSubscription`, the short-leg validity flag is left unchanged
                // here.
                StrikeType.SHORT_PUT -> s.copy(shortPutStrike = null)
                StrikeType.SHORT_CALL -> s.copy(shortCallStrike = null)
            }
        }

        // Put legs search the puts list and call legs the calls list, as read from the state after
        // the update.
        val s = _state.value
        val availableOptions = if (type == StrikeType.LONG_PUT || type == StrikeType.SHORT_PUT) s.puts else s.calls

        // While the chain is still LOADING the call returns silently; otherwise an empty list,
        // e.g. calls empty after loading when LONG_CALL is restarted, clears all four legs via
        // `optionChainUnavailable`.
        if (availableOptions.isEmpty()) {
            if (s.optionChain != OptionChainStatus.LOADING) {
                optionChainUnavailable(underlying.contract.symbol, null)
            }
            return
        }

        // Market is null only if `startSubscription` never ran.
        val market = this.market ?: run {
            fail(StrategyMessage.NoMarketData(underlying.contract.symbol, true))
            return
        }

        // If `scope` is null no job starts and the leg slot is set to null without an error.
        val job = scope?.launch {
            runStrikeSubscription(
                targetPrice = targetPrice,
                type = type,
                market = market,
                chain = availableOptions,
            )
        }
        // Stored so that the next restart, stop or `cancelStrikeJobs` can cancel this leg.
        when (type) {
            StrikeType.LONG_PUT -> jobLongPut = job
            StrikeType.LONG_CALL -> jobLongCall = job
            StrikeType.SHORT_PUT -> jobShortPut = job
            StrikeType.SHORT_CALL -> jobShortCall = job
        }
    }

    enum class StrikeType {
        LONG_PUT, LONG_CALL, SHORT_PUT, SHORT_CALL
    }

    /**
     * Suspends until the entry reaches a terminal state and, after a fill, until its final state;
     * `return@coroutineScope` ends early and the finally block still runs.
     */
    suspend fun placeOrder(
        desk: Desk,
        direction: Direction,
        size: Int,
        option: Option,
        targetPrice: Double,
        targetPriceTolerance: Double?,
        tpPercent: Double?,
        slHardPercent: Double?,
        timeExit: Duration?,
        transmit: Boolean
    ) {
        coroutineScope {
            // The run starts as Running with any earlier message cleared.
            _state.update { it.copy(status = StrategyStatus.Running, message = null) }
            // A desk without an order manager cannot trade.
            val orderManager = desk.orders ?: run {
                fail(StrategyMessage.AccountNotTradable)
                return@coroutineScope
            }
            val accountId = desk.accountNumber
            try {
                // Zero or negative sizes are rejected before any license or price check.
                if (size <= 0) {
                    fail(StrategyMessage.InvalidQuantity(size))
                    return@coroutineScope
                }
                // Lizenzlimit fuer die Stueckzahl
                quantityLimitViolation(size, LicenseManager.argonSmartEntryMaxQuantity)?.let {
                    fail(it); return@coroutineScope
                }
                // SPX ist im Freeplan nicht verfuegbar
                if (underlying == SmartEntryUnderlying.SPX && !LicenseManager.argonSmartEntrySpxAllowed) {
                    fail(SmartEntryOptionsMessage.SpxNotAvailableInFreePlan)
                    return@coroutineScope
                }
                // Take-profit and stop percentages must be positive when given; 0.0 is rejected.
                if (tpPercent != null && tpPercent <= 0.0) {
                    fail(SmartEntryOptionsMessage.InvalidTakeProfit(tpPercent))
                    return@coroutineScope
                }
                if (slHardPercent != null && slHardPercent <= 0.0) {
                    fail(SmartEntryOptionsMessage.InvalidStopLossMarket(slHardPercent))
                    return@coroutineScope
                }

                // Short entries use a negative quantity, e.g. SHORT with size 2 gives -2, and
                // every exit order negates it back to +2.
                val quantity = if (direction == Direction.LONG) size else -size
                // A buy is checked against the ask and a sell against the bid.
                val side = if (direction == Direction.LONG) QuoteSide.ASK else QuoteSide.BID

                // Aktuellen Preis der gerichteten Seite holen (ASK bei LONG, BID bei SHORT); der zuletzt
                // gesehene Quote des Strikes wird mitgegeben.
                val trackedStrike = lastPriced.values.firstOrNull { it?.option == option }
                // Uses the first tracked snapshot for the same option; the result is null if the
                // option is not a current leg.
                val lastIssued = trackedStrike?.let { if (side == QuoteSide.ASK) it.ask else it.bid }
                val entryMark = desk.prices.currentQuotePrice(option, side, lastIssued) ?: run {
                    fail(SmartEntryOptionsMessage.NoCurrentOptionPrice(option.symbol))
                    return@coroutineScope
                }
                // Abweichung des aktuellen Preises vom Sollpreis pruefen.
                if (targetPriceTolerance != null && abs(entryMark - targetPrice) > targetPriceTolerance) {
                    fail(SmartEntryOptionsMessage.PriceDeviationTooLarge(entryMark, targetPrice, targetPriceTolerance))
                    return@coroutineScope
                }
                val catalog = desk.market.catalog ?: run {
                    fail(StrategyMessage.NoMarketData(option.symbol, true))
                    return@coroutineScope
                }
                // Every exit price is rounded to this tick size before use.
                val tickSize = catalog.getTickSize(option)

                val tpPrice = tpPercent?.let { priceRelativeToPrice(quantity, entryMark, it) }
                // The stop reuses the same helper with the percentage negated.
                val slHardPrice = slHardPercent?.let {
                    priceRelativeToPrice(quantity, entryMark, -it)
                }

                // The entry is always a market order; only short entries get the Adaptive URGENT
                // algorithm.
                val openAction = Order(
                    contract = option,
                    quantity = quantity.toXBigNum(),
                    orderType = OrderType.Market,
                    algoStrategy = if (quantity < 0) AlgoStrategy.Adaptive(AlgoStrategy.Adaptive.Priority.URGENT) else null,
                    orderRef = orderRef,
                )

                // Take-profit is a limit order on the opposite quantity, at the tick-rounded
                // price.
                val closeActionTP: Order? = tpPrice?.let {
                    openAction.copy(
                        quantity = -openAction.quantity,
                        orderType = OrderType.Limit(tickSize.round(it)),
                        orderRef = "$orderRef-TP",
                    )
                }

                val closeActionSL: Order? = slHardPrice?.let {
                    openAction.copy(
                        quantity = -openAction.quantity,
                        orderType = OrderType.Stop(tickSize.round(it)),
                        orderRef = "$orderRef-SLM",
                    )
                }

                // Time exit is a market order with no algo, conditioned on now() plus the
                // duration, e.g. 30 minutes after placement.
                val closeActionTime: Order? = timeExit?.let {
                    openAction.copy(
                        quantity = -openAction.quantity,
                        orderType = OrderType.Market,
                        algoStrategy = null,
                        orderRef = "$orderRef-TE",
                        conditions = listOf(OrderCondition.TimeAfter(now() + it))
                    )
                }

                // Only exits that were requested are included, in TP, SL, time order.
                val childOrders = listOfNotNull(closeActionTP, closeActionSL, closeActionTime)

                // With no exits the entry is placed alone; with one exit it is a direct child, and
                // with two or three exits they are children inside one OcaGroup.
                val orderTree = if (childOrders.isEmpty()) {
                    OrderTree.Single(openAction)
                } else {
                    OrderTree.Single(
                        openAction,
                        children = listOfNotNull(
                            if (childOrders.size > 1) OrderTree.OcaGroup(childOrders.map { OrderTree.Single(it) }) else null,
                            if (childOrders.size == 1) OrderTree.Single(childOrders.first()) else null
                        )
                    )
                }

                // `transmit` is passed through, so an untransmitted placement ends in the
                // NotTransmitted branch below.
                val placeResult = orderManager.place(orderTree, accountId, transmit)
                // The entry's state is looked up from the placement result by the same `Order`
                // value.
                val entryActiveState = placeResult.getState(openAction)

                if (entryActiveState == null) {
                    fail(SmartEntryOptionsMessage.EntryOrderStateUnknown)
                    return@coroutineScope
                }

                // Each intermediate update is handed to this strategy while `first` waits for the
                // terminal predicate.
                val entryState = orderManager.stateFlow(entryActiveState)
                    .onEach(entryStateUpdates(this@SmartEntryOptionsStrategy))
                    .first(entryStateTerminal())

                when (entryState) {
                    is OrderState.Filled -> {
                        _state.update { it.copy(status = StrategyStatus.Success, message = SmartEntryOptionsMessage.EntryOrderFilled) }

                        // The active exit states are captured from the placement result; later
                        // they identify the orders to replace.
                        val activeTp = closeActionTP?.let { placeResult.getState(it) as? OrderState.Active }
                        val activeSl = closeActionSL?.let { placeResult.getState(it) as? OrderState.Active }

                        // A take-profit that is not Active, whether rejected, another state or
                        // unknown, ends the run in Error and skips the re-pricing.
                        if (closeActionTP != null && placeResult.getState(closeActionTP) !is OrderState.Active) {
                            val rejection = placeResult.getState(closeActionTP) as? OrderState.Rejected
                            fail(StrategyMessage.OrderRejected(OrderLabel.TAKE_PROFIT, rejection?.reason))
                            _alerts.tryEmit(StrategyAlert.ProtectionInactive(OrderLabel.TAKE_PROFIT, OrderEvent.REJECTED, rejection?.reason))
                            return@coroutineScope
                        }
                        // Same rule for the stop, but it uses its own StopLossInactive alert.
                        if (closeActionSL != null && placeResult.getState(closeActionSL) !is OrderState.Active) {
                            val rejection = placeResult.getState(closeActionSL) as? OrderState.Rejected
                            fail(StrategyMessage.OrderRejected(OrderLabel.STOP_LOSS, rejection?.reason))
                            _alerts.tryEmit(StrategyAlert.StopLossInactive(OrderEvent.REJECTED, rejection?.reason))
                            return@coroutineScope
                        }
                        // The time exit only fails when explicitly rejected, and the run continues
                        // afterwards.
                        if (closeActionTime != null && placeResult.getState(closeActionTime) is OrderState.Rejected) {
                            val rejection = placeResult.getState(closeActionTime) as OrderState.Rejected
                            fail(StrategyMessage.OrderRejected(OrderLabel.TIME_EXIT, rejection.reason))
                            _alerts.tryEmit(StrategyAlert.ProtectionInactive(OrderLabel.TIME_EXIT, OrderEvent.REJECTED, rejection.reason))
                        }

                        // An Error set by the time-exit check is preserved here.
                        _state.update { if (it.status != StrategyStatus.Error) it.copy(status = StrategyStatus.Running, message = SmartEntryOptionsMessage.AwaitingExecution) else it }
                        // A second wait on the filled entry's flow, using a different terminal
                        // predicate.
                        val finalEntryState = orderManager.stateFlow(entryState).first(realEntryTerminal())

                        // Null when the final state is not Filled, which skips both the re-pricing
                        // and the final message.
                        val actualEntryPrice = (finalEntryState as? OrderState.Filled)?.avgFillPrice?.toDouble()

                        // The exits are re-priced from the real fill instead of the pre-trade
                        // mark; the `!!` here hold because an active exit implies its order and
                        // percentage were non-null.
                        if (actualEntryPrice != null && childOrders.isNotEmpty()) {
                            if (activeTp != null) {
                                val newTpPrice = priceRelativeToPrice(quantity, actualEntryPrice, tpPercent!!)
                                orderManager.replace(activeTp, closeActionTP!!.copy(orderType = OrderType.Limit(tickSize.round(newTpPrice))))
                            }
                            if (activeSl != null) {
                                val newSlPrice = priceRelativeToPrice(quantity, actualEntryPrice, -slHardPercent!!)
                                orderManager.replace(activeSl, closeActionSL!!.copy(orderType = OrderType.Stop(tickSize.round(newSlPrice))))
                            }
                        }

                        if (actualEntryPrice != null) {
                            // Success is reported only if no exit check set Error.
                            _state.update { if (it.status != StrategyStatus.Error) it.copy(status = StrategyStatus.Success, message = StrategyMessage.OrderTransmitted(false)) else it }
                        }
                    }

                    is OrderState.PartiallyCancelled -> TODO("Not yet implemented")

                    is OrderState.Cancelled -> _state.update { it.copy(status = StrategyStatus.Success, message = SmartEntryOptionsMessage.EntryOrderCancelled) }

                    is OrderState.NotTransmitted -> _state.update { it.copy(status = StrategyStatus.Success, message = SmartEntryOptionsMessage.OrderTransmittedAdjustLimits) }

                    is OrderState.Rejected -> {
                        // An entry rejection both sets the error state and emits an EntryFailed
                        // alert.
                        fail(StrategyMessage.OrderRejected(OrderLabel.ENTRY, entryState.reason))
                        _alerts.tryEmit(StrategyAlert.EntryFailed(OrderEvent.REJECTED, entryState.reason))
                    }

                    is OrderState.NotFound -> fail(StrategyMessage.OrderNotFound(OrderLabel.ENTRY))

                    else -> error("Endzustand erwartet, bekam $entryState")
                }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so it propagates instead of being reported as
                // ExecutionFailed.
                throw ce
            } catch (e: Exception) {
                // Every other exception, including the `error()` for a non-terminal state, becomes
                // ExecutionFailed with the cause logged.
                fail(StrategyMessage.ExecutionFailed, e)
            } finally {
                // Any non-Error outcome, including Success, leaves with status Idle while its
                // message remains.
                _state.update { if (it.status != StrategyStatus.Error) it.copy(status = StrategyStatus.Idle) else it }
            }
        }
    }

    companion object {
        /**
         * Shared by the instance through the companion, so `fail` logs under one logger.
         */
        internal val logger = KotlinLogging.logger {}

        // Maximale Stueckzahl je Lizenzstufe
        const val MAX_QUANTITY_TIER_FREEPLAN = 1
        const val MAX_QUANTITY_TIER_S = 2
        const val MAX_QUANTITY_TIER_M = 5
        const val MAX_QUANTITY_TIER_L = 12

        /**
         * Lizenz-/Quantity-Grenze: [null] ohne Restriktion, [QuantityLimitExceeded] wenn
         * [size] die erlaubte Hoechststueckzahl ueberschreitet.
         */
        fun quantityLimitViolation(size: Int, maxQuantity: Int?): StrategyMessage.QuantityLimitExceeded? =
            if (maxQuantity == null) null
            else if (size > maxQuantity) StrategyMessage.QuantityLimitExceeded(maxQuantity)
            else null
    }
}
