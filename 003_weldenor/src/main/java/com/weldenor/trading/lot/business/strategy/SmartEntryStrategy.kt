/*
 * Streams the SPX index price and the same-day SPXW option chain into one observable state, keeps
 * a price subscription and target price per option leg, and places a market entry order with
 * optional take-profit, stop and time-exit children. startSubscription must run first: it stores
 * the scope that restartStrikeSubscription launches into and loads the puts and calls that each
 * strike job receives. applyFilter turns the cached quote of a leg into StrikeInfo and a validity
 * flag using the leg's target price and tolerance. placeOrder validates its inputs, builds and
 * places an order tree, waits for the entry fill, then re-prices the children from the average
 * fill price, reporting each stage through status and message. stopSubscription cancels every job
 * and resets all maps and the state.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.now
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.Direction
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderCondition
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.ib.tws.price.PricedOption
import com.weldenor.trading.lot.business.strategy.state.SmartEntryState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.StrikeInfo
import kotlin.math.abs
import kotlin.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import mu.KotlinLogging

/**
 * Holds the state and jobs for one entry workflow; orderRef tags the entry order, and each child
 * order gets it with a suffix: -TP, -SLL, -SLM or -TE.
 */
class SmartEntryStrategy(
    val orderRef: String = "LOT_SMARTENTRY",
) {
    /**
     * All writers change the state through update with copy, so the price stream, the option load,
     * the strike jobs and placeOrder each replace only their own fields and do not overwrite each
     * other's changes.
     */
    private val mutableState = MutableStateFlow(SmartEntryState())
    val state: StateFlow<SmartEntryState> = mutableState

    /**
     * Stays null until startSubscription runs; every launch goes through scope?., so calls made
     * before that start nothing and store a null job.
     */
    private var scope: CoroutineScope? = null

    /**
     * Each stream keeps its own job so that restartStrikeSubscription can cancel and replace a
     * single leg without touching the others.
     */
    private var jobSpxPrice: Job? = null
    private var jobLoadOptions: Job? = null
    private var jobLongPut: Job? = null
    private var jobLongCall: Job? = null
    private var jobShortPut: Job? = null
    private var jobShortCall: Job? = null

    /**
     * Target price per leg, written by restartStrikeSubscription and read by applyFilter; a leg
     * without an entry skips the tolerance check.
     */
    private val targetPrices = mutableMapOf<StrikeType, XBigNum>()
    /**
     * A null or missing tolerance disables the check for that leg.
     */
    private val tolerances = mutableMapOf<StrikeType, Double?>()

    // Letztes rohes StreamItem pro Typ – für Neu-Filterung beim Tolerance-Wechsel
    internal val lastPriced = mutableMapOf<StrikeType, PricedOption?>()

    /**
     * Both coroutines are children of parentScope, so cancelling that scope also ends them; the
     * option chain load and the price stream run independently of each other.
     */
    fun startSubscription(parentScope: CoroutineScope) {
        scope = parentScope
        jobSpxPrice = scope?.launch {
            try {
                // collect runs until the job is cancelled, and each emitted price replaces
                // spxPrice.
                Index.SPX.getPrices().collect { price ->
                    mutableState.update { it.copy(spxPrice = price) }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that stopSubscription ends the stream normally
                // instead of having it reported as a market-data error.
                throw e
            } catch (e: Exception) {
                // Any other failure ends the price stream for good with Error status; nothing here
                // restarts it.
                mutableState.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = "Keine Marktdaten für ${Index.SPX.symbol}"
                    )
                }
            }
        }
        jobLoadOptions = scope?.launch {
            // Loads only options that expire today in the SPXW trading class; partition puts every
            // option whose right is PUT into puts and every other option into calls.
            val options = Index.SPX.searchOptions(date = today(), tradingClass = "SPXW")
            val (puts, calls) = options.partition { it.right == Right.PUT }
            mutableState.update {
                it.copy(
                    puts = puts,
                    calls = calls,
                )
            }
        }
    }

    /**
     * Clearing the maps means a later restart begins with no targets, tolerances or cached quotes,
     * and the fresh SmartEntryState also drops the loaded chain and the SPX price.
     */
    fun stopSubscription() {
        jobSpxPrice?.cancel()
        jobLoadOptions?.cancel()
        jobLongPut?.cancel()
        jobLongCall?.cancel()
        jobShortPut?.cancel()
        jobShortCall?.cancel()
        targetPrices.clear()
        tolerances.clear()
        lastPriced.clear()
        mutableState.update {
            SmartEntryState()
        }
        logger.info("canceled")
    }

    /**
     * Re-evaluates the leg at once against its cached quote, so the validity flag changes without
     * waiting for the next quote.
     */
    fun setTolerance(type: StrikeType, tolerance: Double?) {
        tolerances[type] = tolerance
        applyFilter(type)
    }

    /**
     * Builds StrikeInfo from the last cached quote of the leg and writes it into the state; only
     * the short legs also get a validity flag, and the long legs just show the quote.
     */
    internal fun applyFilter(type: StrikeType) {
        val priced = lastPriced[type]
        val strikeInfo = priced?.toStrikeInfo()
        val tol = tolerances[type]
        val tp = targetPrices[type]?.toDouble()
        // A leg counts as valid when its target, its tolerance or its quote is missing; otherwise
        // the mid price must lie within the tolerance, e.g. target 2.50, tolerance 0.10 and mid
        // 2.65 give 0.15 > 0.10, so the leg is invalid.
        val valid = tp == null || tol == null || strikeInfo == null ||
            abs(strikeInfo.midPrice() - tp) <= tol
        mutableState.update {
            when (type) {
                StrikeType.LONG_PUT -> it.copy(longPut = strikeInfo)
                StrikeType.LONG_CALL -> it.copy(longCall = strikeInfo)
                StrikeType.SHORT_PUT -> it.copy(shortPut = strikeInfo, shortPutValid = valid)
                StrikeType.SHORT_CALL -> it.copy(shortCall = strikeInfo, shortCallValid = valid)
            }
        }
    }

    /**
     * The display string joins the sides that are present, e.g. "Bid x - Ask y", only "Ask y" when
     * there is no bid, and an empty string when both sides are missing.
     */
    private fun PricedOption.toStrikeInfo(): StrikeInfo {
        val parts = listOfNotNull(bid?.let { "Bid $it" }, ask?.let { "Ask $it" })
        return StrikeInfo(option = option, price = parts.joinToString(" - "), bid = bid, ask = ask)
    }

    /**
     * The old job is cancelled first so that quotes for the previous target cannot land after the
     * new target is set; the cached quote and the shown leg are cleared so that applyFilter does
     * not use them.
     */
    fun restartStrikeSubscription(type: StrikeType, targetPrice: XBigNum) {
        when (type) {
            StrikeType.LONG_PUT -> jobLongPut?.cancel()
            StrikeType.LONG_CALL -> jobLongCall?.cancel()
            StrikeType.SHORT_PUT -> jobShortPut?.cancel()
            StrikeType.SHORT_CALL -> jobShortCall?.cancel()
        }
        targetPrices[type] = targetPrice
        lastPriced[type] = null
        mutableState.update {
            when (type) {
                StrikeType.LONG_PUT -> it.copy(longPut = null)
                StrikeType.LONG_CALL -> it.copy(longCall = null)
                StrikeType.SHORT_PUT -> it.copy(shortPut = null)
                StrikeType.SHORT_CALL -> it.copy(shortCall = null)
            }
        }
        // The chain is read from the state once, when this is called; options loaded later do not
        // reach this job.
        val (puts, calls) = state.value.let { it.puts to it.calls }
        // runStrikeJob receives the strategy itself, which gives it access to internal members
        // such as lastPriced and applyFilter.
        val job = scope?.launch { runStrikeJob(type, puts, targetPrice, calls, this@SmartEntryStrategy) }
        when (type) {
            StrikeType.LONG_PUT -> jobLongPut = job
            StrikeType.LONG_CALL -> jobLongCall = job
            StrikeType.SHORT_PUT -> jobShortPut = job
            StrikeType.SHORT_CALL -> jobShortCall = job
        }
    }

    /**
     * Runs inside coroutineScope so that every return@coroutineScope leaves early while the
     * finally block still runs; observers see Running, then Success or Error with a message, and
     * finally Idle, while the last message stays in place.
     */
    suspend fun placeOrder(
        direction: Direction,
        size: Int,
        option: Option,
        targetPrice: Double,              // Zielpreis der Option
        targetPriceTolerance: Double?,    // Max. erlaubte Abweichung vom aktuellen Optionspreis
        tpPercent: Double?,
        slPercent: Double?,
        slHardPercent: Double?,
        timeExit: Duration?,
        accountId: String?,
        transmit: Boolean,
    ) {
        coroutineScope {
            mutableState.update { it.copy(status = StrategyStatus.Running, message = "") }
            try {

                // The checks run before any price is fetched or any order is built; a non-positive
                // size or a non-positive TP, SL or hard-SL percentage stops here with Error.
                if (size <= 0) {
                    mutableState.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = "Ungültige Anzahl: $size",
                        )
                    }
                    return@coroutineScope
                }

                if (tpPercent != null && tpPercent <= 0.0) {
                    mutableState.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = "Ungülter TP: $tpPercent",
                        )
                    }
                    return@coroutineScope
                }

                if (slPercent != null && slPercent <= 0.0) {
                    mutableState.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = "Ungülter SL: $slPercent",
                        )
                    }
                    return@coroutineScope
                }

                if (slHardPercent != null && slHardPercent <= 0.0) {
                    mutableState.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = "Ungülter SL Market: $slHardPercent",
                        )
                    }
                    return@coroutineScope
                }

                // Größe mit Vorzeichen der Richtung
                val sz = if (direction == Direction.LONG) size else -size

                // Aktuellen Preis der Option laden, um die TP/SL-Limits relativ zum Marktpreis zu berechnen.
                val optionPrice = option.getPrice()?.price?.toDouble()
                // Without a current option price no order is built, because the TP and SL levels
                // and the tolerance check depend on it.
                if (optionPrice == null) {
                    mutableState.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = "Kein aktuellen Preis für Option ${option.symbol} gefunden"
                        )
                    }
                    return@coroutineScope
                }

                // Example: current 2.70, target 2.50 and tolerance 0.10 give a deviation of 0.20,
                // so the order is refused; a null tolerance skips this check.
                if (targetPriceTolerance != null && abs(optionPrice - targetPrice) > targetPriceTolerance) {
                    mutableState.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = "Preisabweichung zu groß: aktuell $optionPrice, Ziel $targetPrice (Toleranz $targetPriceTolerance)"
                        )
                    }
                    return@coroutineScope
                }

                // TP passes the percentage as given and both stops pass it negated, while the sign
                // of sz carries the direction; these levels come from the current market price and
                // are computed again from the fill price later.
                val tickSize = option.getTickSize()
                val tp = tpPercent?.let { priceRelativeToPrice(sz, optionPrice, it) }
                val sl = slPercent?.let { priceRelativeToPrice(sz, optionPrice, -it) }
                val slPrice = slHardPercent?.let { priceRelativeToPrice(sz, optionPrice, -it) }

                // Zentrale Order
                val orderEntry = Order(
                    contract = option,
                    quantity = sz.toXBigNum(),
                    orderType = OrderType.Market,
                    algoStrategy = when {
                        // Short entries (negative sz) use the Adaptive algorithm with URGENT
                        // priority, while long entries go out as a plain market order.
                        sz < 0 -> AlgoStrategy.Adaptive(AlgoStrategy.Adaptive.Priority.URGENT)
                        else -> null
                    },
                    orderRef = orderRef
                )

                // OCA-Children (TP / SL / Time) – bei vorhandenen Zeit, Take Profit und Stop Loss einsetzen
                val orderTp = tp?.let {
                    // Every child is a copy of the entry with negated quantity, so it closes the
                    // position; the algorithm is removed and prices are rounded to the option's
                    // tick size.
                    orderEntry.copy(
                        quantity = -orderEntry.quantity, orderType = OrderType.Limit(tickSize.round(it)),
                        algoStrategy = null, orderRef = orderRef + "-TP"
                    )
                }
                // Stop-limit with the stop and the limit at the same rounded price.
                val orderSl = sl?.let {
                    orderEntry.copy(
                        quantity = -orderEntry.quantity,
                        orderType = OrderType.StopLimit(tickSize.round(it), tickSize.round(it)),
                        algoStrategy = null, orderRef = orderRef + "-SLL"
                    )
                }
                // Plain stop order, which turns into a market order once the stop triggers.
                val orderSlPrice = slPrice?.let {
                    orderEntry.copy(
                        quantity = -orderEntry.quantity,
                        orderType = OrderType.Stop(tickSize.round(it)),
                        algoStrategy = null, orderRef = orderRef + "-SLM"
                    )
                }

                // The time condition is fixed at placement time as now plus timeExit; the child
                // then closes the position at market once that time has passed.
                val orderTe = timeExit?.let {
                    orderEntry.copy(
                        quantity = -orderEntry.quantity,
                        orderType = OrderType.Market,
                        algoStrategy = null,
                        orderRef = orderRef + "-TE",
                        conditions = listOf(
                            OrderCondition.TimeAfter(now().plus(it))
                        ),
                    )
                }

                // Baum zusammensetzen: Parent (Entry) mit OCA (n Children oder 1 Child(nicht OCA))
                val children = listOfNotNull(orderTp, orderSl, orderSlPrice, orderTe)
                // Tree shape: with no children the entry stands alone, with one child that child
                // hangs directly under the entry, and with two or more the children form an OCA
                // group, so a fill of one cancels the others, e.g. TP plus SL gives a group of
                // two.
                val tree = when {
                    children.isEmpty() -> OrderTree.Single(orderEntry)
                    else -> {
                        val ocaChildren = if (children.size > 1) {
                            OrderTree.OcaGroup(children.map { OrderTree.Single(it) })
                        } else null
                        val singleChildren = if (children.size == 1) {
                            OrderTree.Single(children.first())
                        } else null
                        OrderTree.Single(orderEntry, listOfNotNull(ocaChildren, singleChildren))
                    }
                }

                // Tree platzieren
                val result = tree.place(accountId, transmit)

                // Auf Fill des Parents warten
                var stateEntry: OrderState? = result.getState(orderEntry)
                var tpActive: OrderState.Active? = null
                var slActive: OrderState.Active? = null
                var slPriceActive: OrderState.Active? = null
                // Polls the entry state: Pending and Active only refresh the message, Filled
                // leaves the loop, and every other state ends placeOrder.
                while (true) {
                    when (val entry = stateEntry) {
                        is OrderState.Pending -> mutableState.update {
                            it.copy(
                                status = StrategyStatus.Success,
                                message = "Entry-Order wird verarbeitet."
                            )
                        }

                        is OrderState.Active -> mutableState.update {
                            it.copy(
                                status = StrategyStatus.Success,
                                message = "Entry-Order ist aktiv. Warten auf Ausführung."
                            )
                        }

                        is OrderState.Filled -> {
                            mutableState.update {
                                it.copy(
                                    status = StrategyStatus.Success,
                                    message = "Entry-Order wurde ausgeführt."
                                )
                            }
                            // Abhängige Orders (TP, SL, etc.) prüfen
                            tpActive = orderTp?.let {
                                result.getState(it) as? OrderState.Active
                            }
                            slActive = orderSl?.let {
                                result.getState(it) as? OrderState.Active
                            }
                            slPriceActive = orderSlPrice?.let {
                                result.getState(it) as? OrderState.Active
                            }
                            // Each existing TP, SL and SL-Market child must be Active after the
                            // fill, and the first one that is not ends the run with Error; the
                            // time-exit child is not checked.
                            listOf(
                                orderTp to "TP",
                                orderSl to "SL",
                                orderSlPrice to "SL-Market",
                            ).forEach { (o, t) ->
                                if (o == null) return@forEach
                                val state = result.getState(o)
                                if (state !is OrderState.Active) {
                                    val msg = when (state) {
                                        is OrderState.Rejected -> ": ${state.reason}"
                                        else -> ""
                                    }
                                    mutableState.update {
                                        it.copy(
                                            status = StrategyStatus.Error,
                                            message = "$t-Order abgelehnt$msg"
                                        )
                                    }
                                    return@coroutineScope
                                }
                            }
                            mutableState.update {
                                it.copy(
                                    status = StrategyStatus.Running,
                                    message = "Warte auf Ausführung"
                                )
                            }
                            break
                        }

                        is OrderState.PartiallyCancelled -> TODO("Not yet implemented")

                        // CANCELLED, NOT_TRANSMITTED, REJECTED, NOT_FOUND brechen mit Meldung ab:
                        is OrderState.Cancelled -> {
                            mutableState.update {
                                it.copy(
                                    status = StrategyStatus.Success,
                                    message = "Entry-Order wurde abgebrochen."
                                )
                            }
                            return@coroutineScope
                        }

                        is OrderState.NotTransmitted -> {
                            mutableState.update {
                                it.copy(
                                    status = StrategyStatus.Success,
                                    message = "Order erfolgreich an TWS übertragen. Bitte manuell bestätigen und ggf. TP/SL-Limits anpassen."
                                )
                            }
                            return@coroutineScope
                        }

                        is OrderState.Rejected -> {
                            mutableState.update {
                                it.copy(
                                    status = StrategyStatus.Error,
                                    message = "Entry-Order abgelehnt${entry.reason}"
                                )
                            }
                            return@coroutineScope
                        }

                        is OrderState.NotFound -> {
                            mutableState.update {
                                it.copy(
                                    status = StrategyStatus.Error,
                                    message = "Entry-Order nicht gefunden."
                                )
                            }
                            return@coroutineScope
                        }

                        null -> {
                            mutableState.update { it.copy(status = StrategyStatus.Error, message = "Orderstate is null") }
                            return@coroutineScope
                        }
                    }
                    // Fetches the next entry state for the next pass of the loop.
                    stateEntry = (stateEntry as OrderState.Active).currentState()
                }

                // Auf Fill warten
                val avgFillPrice = run {
                    // Polls every 500 ms until the entry is Filled or leaves the Active states;
                    // only a Filled state yields an average fill price.
                    var entryActive = stateEntry as OrderState.Active
                    while (true) {
                        val stateCurrent = entryActive.currentState()
                        if (stateCurrent is OrderState.Active) {
                            entryActive = stateCurrent
                            if (entryActive !is OrderState.Filled) {
                                delay(500)
                                continue
                            }
                        }
                        break
                    }
                    (entryActive as? OrderState.Filled)?.avgFillPrice?.toDouble()
                }
                // Without a fill price the run ends here, and the last status message stays
                // unchanged.
                avgFillPrice ?: return@coroutineScope

                // Preise der TP/SL/TE checken:
                if (children.isNotEmpty()) {
                    // TP aktualisieren
                    tpActive?.let { tpA ->
                        val tpNeu = priceRelativeToPrice(sz, avgFillPrice, tpPercent!!)
                        // The !! cannot fail, since tpActive is set only when orderTp exists, and
                        // orderTp exists only when tpPercent is not null; the same holds for both
                        // stop legs below.
                        tpA.replace(orderTp!!.copy(orderType = OrderType.Limit(tickSize.round(tpNeu))))
                    }

                    // SL aktualisieren
                    slActive?.let { slA ->
                        val slNeu = priceRelativeToPrice(sz, avgFillPrice, -slPercent!!)
                        // Moves the stop-limit from the pre-trade market price to the fill-based
                        // level, with stop and limit again equal.
                        slA.replace(
                            orderSl!!.copy(
                                orderType = OrderType.StopLimit(
                                    tickSize.round(slNeu),
                                    tickSize.round(slNeu)
                                )
                            )
                        )
                    }

                    // SLPrice aktualisieren
                    slPriceActive?.let { slA ->
                        val slPriceNeu = priceRelativeToPrice(sz, avgFillPrice, -slHardPercent!!)
                        // Moves the hard stop to the level computed from the fill price.
                        slA.replace(
                            orderSlPrice!!.copy(
                                orderType = OrderType.Stop(tickSize.round(slPriceNeu))
                            )
                        )
                    }

                    // TE missing -> Auslassen
                }

                // The finally block below still sets the status to Idle, so this Success is
                // visible only briefly, while the message stays.
                mutableState.update { it.copy(status = StrategyStatus.Success, message = "Order erfolgreich an TWS übergeben") }
            } finally {
                // Runs on every exit, whether early, normal or by exception, so the status always
                // returns to Idle.
                mutableState.update { it.copy(status = StrategyStatus.Idle) }
            }
        }
    }

    /**
     * The four option legs; only SHORT_PUT and SHORT_CALL carry a validity flag in the state.
     */
    enum class StrikeType { LONG_PUT, LONG_CALL, SHORT_PUT, SHORT_CALL }

    companion object {
        /**
         * Used only by stopSubscription.
         */
        private val logger = KotlinLogging.logger { }
    }
}
