/*
 * Plans and places a four-leg pre-earnings calendar spread. A caller first resolves a short and a
 * long expiry near the target day counts, can load the strikes for an expiry, and then calls
 * placeOrder with the chosen strikes and quantity as text. placeOrder validates that input through
 * buildLegs, which delegates to buildLegsInternal, prices the legs with calculateNetMid, records
 * strategy, trade and order, and then hands the order to the desk. Every placement reports its
 * progress and outcome through the state flow, and a rejected entry is also announced on the
 * alerts flow.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.contract.UnsupportedOrderException
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.strategy.state.EarningsMessage
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.toStrategyMessage

import java.util.concurrent.CancellationException

import kotlin.math.abs
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.LocalDate

import mu.KotlinLogging

/**
 * Pre-Earnings (PE) Calendar Spread.
 *
 * Je ein Put- und ein Call-Calendar mit kurzem und langem Verfall:
 *
 * ```
 * (-1) put(kurz)
 * (-1) call(kurz)
 * (+2) put(lang)
 * (+2) call(lang)
 * ```
 */
class PreEarningsStrategy(
    val dteShort: Int = 11,
    val dteLong: Int = 18,
) {
    /**
     * The leg ratios are fixed at -1/-1/+2/+2, and the validated quantity is kept apart from them;
     * it becomes the order quantity that applies to the whole combo.
     */
    data class StrategyLegs(val underlying: Stock, val legs: List<Leg>, val quantity: Int)
    /**
     * dteShort and dteLong hold the real day counts from today in New York to the chosen expiries,
     * not the constructor targets, so they can differ from 11 and 18.
     */
    data class Expirations(val expiryShort: LocalDate, val expiryLong: LocalDate, val dteShort: Int, val dteLong: Int)
    /**
     * Both lists keep the order in which the catalog returned the options; nothing is sorted or
     * deduplicated.
     */
    data class Strikes(val puts: List<XBigNum>, val calls: List<XBigNum>)

    /**
     * Each placeOrder call replaces the whole value, so a message left from an earlier run does
     * not carry over.
     */
    private val _state = MutableStateFlow(SimpleStrategyState())
    val state: StateFlow<SimpleStrategyState> = _state

    /**
     * With no replay and a buffer of 8, tryEmit does not suspend; alerts emitted while there is no
     * subscriber are dropped.
     */
    private val _alerts = MutableSharedFlow<StrategyAlert>(extraBufferCapacity = 8)
    val alerts: SharedFlow<StrategyAlert> = _alerts

    /** Findet die zwei Expiries (kurz & lang), deren DTE am nächsten an [dteShort] bzw. [dteLong] liegt. */
    suspend fun getExpirations(market: Market, stock: Stock): Outcome<Expirations, EarningsMessage> {
        val catalog = market.catalog
            ?: return Err(EarningsMessage.ApiError(EarningsMessage.ApiCall.EXPIRATIONS, "kein Optionskatalog am Market"))
        val expirations = try {
            catalog.getOptionExpirations(stock)
        } catch (e: Exception) {
            // Cancellation is kept out of the log, but like any other exception it ends in an
            // ApiError that carries the exception message.
            if (e !is CancellationException) logger.warn(e) { "Pre-Earnings: Expirations für ${stock.symbol} nicht ladbar" }
            return Err(EarningsMessage.ApiError(EarningsMessage.ApiCall.EXPIRATIONS, e.message))
        }
        val today = today(newYorkTimezone)
        // Worked example: with expiries at +7, +14 and +21 days and dteShort 11, the distances are
        // 4, 3 and 10, so +14 wins. If two expiries are equally close, minByOrNull keeps the first
        // in list order. An empty list fails here with the short target.
        val expiryShort = expirations.minByOrNull { abs(it.toEpochDays() - today.toEpochDays() - dteShort) }
            ?: return Err(EarningsMessage.NoExpirationFound(dteShort, expirations))
        // The long target is searched only among expiries after the short one, so both legs
        // never resolve to the same date.
        val expiryLong = expirations.filter { it > expiryShort }.minByOrNull { abs(it.toEpochDays() - today.toEpochDays() - dteLong) }
            ?: return Err(EarningsMessage.NoExpirationFound(dteLong, expirations))
        delay(500L)
        return Ok(
            Expirations(
                expiryShort = expiryShort,
                expiryLong = expiryLong,
                dteShort = (expiryShort.toEpochDays() - today.toEpochDays()).toInt(),
                dteLong = (expiryLong.toEpochDays() - today.toEpochDays()).toInt(),
            )
        )
    }

    /** Lädt die Strikes der verfügbaren Puts/Calls für den Verfall. */
    suspend fun getStrikes(market: Market, stock: Stock, expiration: LocalDate): Outcome<Strikes, EarningsMessage> {
        val catalog = market.catalog
            ?: return Err(EarningsMessage.ApiError(EarningsMessage.ApiCall.OPTION_CHAIN, "kein Optionskatalog am Market"))
        val options = try {
            catalog.searchOptions(stock, expiration)
        } catch (e: Exception) {
            if (e !is CancellationException) logger.warn(e) { "Pre-Earnings: Optionskette für ${stock.symbol} nicht ladbar" }
            return Err(EarningsMessage.ApiError(EarningsMessage.ApiCall.OPTION_CHAIN, e.message))
        }
        // Every option whose right is not PUT is counted as a call.
        val (putOptions, callOptions) = options.partition { it.right == Right.PUT }
        return Ok(Strikes(putOptions.map { it.strike }, callOptions.map { it.strike }))
    }

    /** Baut die Legs aus den Eingaben; ungültige Strikes oder Stückzahl liefern ein [Err]. Reine In-Memory-Operation. */
    fun buildLegs(underlying: Stock, expirations: Expirations, putStrike: String, callStrike: String, quantity: String): Outcome<StrategyLegs, EarningsMessage> {
        // Strike text that toXBigNum rejects becomes InvalidStrike, with the offending text and
        // the parse message.
        val putStrikeNum = try {
            putStrike.toXBigNum()
        } catch (e: Exception) {
            return Err(EarningsMessage.InvalidStrike(putStrike, e.message))
        }
        val callStrikeNum = try {
            callStrike.toXBigNum()
        } catch (e: Exception) {
            return Err(EarningsMessage.InvalidStrike(callStrike, e.message))
        }
        // The range 1..1000 is inclusive. "0", "1001", "abc" and an empty string all yield
        // InvalidQuantity together with the range bounds.
        val qty = quantity.toIntOrNull()?.takeIf { it in QUANTITY_RANGE }
            ?: return Err(EarningsMessage.InvalidQuantity(quantity, QUANTITY_RANGE.first, QUANTITY_RANGE.last))
        // The strikes are not checked here against the chain loaded by getStrikes.
        val legs = buildLegsInternal(underlying, expirations, putStrikeNum, callStrikeNum)
        return Ok(StrategyLegs(underlying, legs, qty))
    }

    /**
     * Order-Platzierung in drei Phasen:
     * 1. [buildLegs] — Optionen + Strikes → Legs
     * 2. [calculateNetMid] — Mid-Preis der Legs (Abbruch bei keinem Kurs)
     * 3. [CreateTradeAndOrderCmd] — Strategy, Trade und Order speichern, dann Platzierung über den Order-Manager
     */
    suspend fun placeOrder(desk: Desk, stock: Stock, expirations: Expirations, putStrike: String, callStrike: String, quantity: String, transmit: Boolean) {
        // The previous state is ignored on purpose; a new run always starts from a fresh Running
        // state.
        _state.update { SimpleStrategyState(status = StrategyStatus.Running) }
        // This early return happens before the try block, so the finally reset does not run, but
        // the status is already Error.
        val orders = desk.orders ?: run {
            _state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.AccountNotTradable) }
            return
        }
        val orderAccount = desk.accountNumber
        try {
            // On Err, onFailure has already written the message and Error status, and getOrElse
            // just leaves the method.
            val strategyLegs = buildLegs(stock, expirations, putStrike, callStrike, quantity)
                .onFailure { error -> _state.update { it.copy(status = StrategyStatus.Error, message = error) } }
                .getOrElse { return }
            _state.update { it.copy(message = EarningsMessage.DeterminingNetMid) }
            val netMid = calculateNetMid(desk, strategyLegs.legs)
            if (netMid == null) {
                _state.update { it.copy(status = StrategyStatus.Error, message = EarningsMessage.NetMidUnavailable) }
                return
            }
            _state.update { it.copy(message = EarningsMessage.PlacingOrderWithLimit(netMid.toString())) }
            // The same random identifier serves as the order's orderRef and as the key under which
            // the formatted order is saved, which links the stored record to the placed order.
            val orderIdent = randomStringByKotlinRandom(32)
            val entryOrder = Order(
                legs = strategyLegs.legs,
                quantity = strategyLegs.quantity.toXBigNum(),
                orderType = OrderType.Limit(netMid),
                exchange = "CBOE",
                orderRef = orderIdent,
            )
            // Strategy und Trade finden oder anlegen, dann die Order speichern.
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
                        createFct = { it.name = "${STRATEGY_NAME} ${stock.symbol}" },
                        strategy = strategy,
                        name = TRADE_NAME,
                        autoClean = true,
                        description = "autocreated ${now()}",
                    ).execute().trade
                },
                orders = arrayOf(orderIdent to OrderTextFormat.format(entryOrder)),
                account = orderAccount,
            ).execute()
            // Placement comes only after the record command has executed, so an exception thrown
            // by that command stops the run before anything is placed.
            val orderTree = OrderTree.Single(entryOrder)
            val placed = orders.place(orderTree, orderAccount, transmit)
            // getState may yield null; in that case no wait happens and the run ends as Success.
            val initialState = placed.getState(entryOrder)
            var orderState = initialState
            // Without transmit the order is not awaited, and OrderTransmitted receives true.
            if (transmit && initialState != null) {
                // Auf die Bestätigung der Order warten, höchstens ACK_TIMEOUT lang.
                withTimeoutOrNull(ACK_TIMEOUT) {
                    // If the timeout expires first, orderState keeps its initial value, so a state
                    // that is still pending counts as success below.
                    orderState = orders.awaitStateChange(initialState)
                }
            }

            // Kein Alert, außer bei REJECTED.
            val rejected = orderState as? OrderState.Rejected
            // Only a Rejected state leads to an error; every other state, including one observed
            // after a timeout, ends as Success.
            if (rejected != null) {
                _state.update {
                    it.copy(
                        status = StrategyStatus.Error,
                        message = StrategyMessage.OrderRejected(
                            order = OrderLabel.ENTRY,
                            brokerReason = rejected.reason,
                        ),
                    )
                }
                _alerts.tryEmit(StrategyAlert.EntryFailed(OrderEvent.REJECTED, rejected.reason))
                return
            } else {
                _state.update { it.copy(status = StrategyStatus.Success, message = StrategyMessage.OrderTransmitted(!transmit)) }
            }
        } catch (e: MarketDataNotAvailableException) {
            logger.warn(e) { "Pre-Earnings: keine Marktdaten" }
            // Missing market data and unsupported orders are only recorded in the state; they are
            // not rethrown.
            _state.update { it.copy(status = StrategyStatus.Error, message = e.toStrategyMessage(stock.symbol, true)) }
        } catch (e: UnsupportedOrderException) {
            _state.update { it.copy(status = StrategyStatus.Error, message = e.toStrategyMessage()) }
        } catch (e: Exception) {
            // Any other exception is recorded as ExecutionError and then rethrown to the caller.
            _state.update { it.copy(status = StrategyStatus.Error, message = EarningsMessage.ExecutionError(e.message)) }
            throw e
        } finally {
            // A run that would otherwise end while still Running is reset to Idle; runs that ended
            // in Success or Error keep that status.
            if (_state.value.status == StrategyStatus.Running) _state.update { it.copy(status = StrategyStatus.Idle) }
        }
    }

    // ──────────────────────────────────────────────────────────
    // Private
    // ──────────────────────────────────────────────────────────

    private suspend fun calculateNetMid(desk: Desk, legs: List<Leg>): XBigNum? {
        // The method multiplies each leg's bid/ask mid by its signed ratio. With mids of 1.20 and
        // 1.10 for the shorts and 2.00 and 1.90 for the longs, the sum is -1.20 - 1.10 + 4.00 +
        // 3.80 = 5.50. The first leg without a quote makes the whole result null.
        var netMid = XBigNum.ZERO
        for (leg in legs) {
            netMid += (desk.prices.getBidAsk(leg.contract)?.mid ?: return null) * leg.quantity
        }
        // The sum is rounded to the combo price increment before it is used as the limit price.
        return PriceIncrement.COMBO_001.round(netMid)
    }

    /**
     * Each right uses one strike for both expiries, so each pair is a true calendar. Only the
     * expiration, strike and right differ between the four options.
     */
    private fun buildLegsInternal(stock: Stock, expirations: Expirations, putStrike: XBigNum, callStrike: XBigNum): List<Leg> {
        val optionCallLong = Option(
            underlying = stock,
            expiration = expirations.expiryLong,
            strike = callStrike,
            right = Right.CALL,
        )
        val optionCallShort = optionCallLong.copy(expiration = expirations.expiryShort)
        val optionPutLong = optionCallLong.copy(strike = putStrike, right = Right.PUT)
        val optionPutShort = optionPutLong.copy(expiration = expirations.expiryShort)
        return listOf(
            Leg(-1, optionPutShort),
            Leg(-1, optionCallShort),
            Leg(+2, optionPutLong),
            Leg(+2, optionCallLong),
        )
    }

    companion object {
        const val STRATEGY_IDENT = "pre_earnings"
        const val STRATEGY_NAME = "Pre Earnings"
        const val TRADE_NAME = "Pre Earnings"

        private val logger = KotlinLogging.logger {}
        /**
         * This is the upper bound on waiting for a broker state change after transmitting an
         * order.
         */
        private val ACK_TIMEOUT = 30.seconds
        /**
         * This range bounds the quantity accepted by buildLegs and is reported in InvalidQuantity.
         */
        private val QUANTITY_RANGE = 1..1000
    }
}
