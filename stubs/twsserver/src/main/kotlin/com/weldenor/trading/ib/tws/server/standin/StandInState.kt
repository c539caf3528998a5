// Stands in for the book that TWS keeps for an Interactive Brokers account: the account and its cash, the
// contracts the stand-in knows with their current prices, the positions, the orders placed and the
// executions. Every answer of the stand-in's handlers is read from this state, and orders change it. Dates
// come from the clock in New York (trading days: weekdays): option classes and expiries as the market lists
// them (SPX monthly third Fridays as SPX, every trading day as SPXW; SPY, QQQ, IWM every trading day; other
// underlyings Fridays), strikes at the market's increments, the quarterly futures of an index (ES on SPX, NQ
// on NDX, RTY on RUT) and combos (BAG) of known legs.
package com.weldenor.trading.ib.tws.server.standin

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.preisCall
import com.weldenor.trading.common.preisPut
import com.weldenor.trading.common.toXBigNum
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

/** A contract the stand-in knows; options are made from their underlying's chain when first asked for. */
data class Instrument(
    val conId: Int,
    val symbol: String,
    val secType: String,
    val currency: String = "USD",
    val exchange: String = "SMART",
    val primaryExchange: String? = null,
    val expiry: String? = null,
    val strike: XBigNum? = null,
    val right: Right? = null,
    val multiplier: String? = null,
    val underlying: Instrument? = null,
    /** The option class (SPXW beside SPX) or the future's root; the symbol otherwise. */
    val tradingClass: String = symbol,
    /** A combo's (BAG's) legs. */
    val legs: List<Leg> = emptyList(),
) {
    val localSymbol: String
        get() = when (secType) {
            "OPT" -> "$tradingClass ${expiry!!.substring(2)}${if (right == Right.CALL) "C" else "P"}${strike}"
            "FUT" -> "$symbol${FUTURE_MONTH_CODES[expiry!!.substring(4, 6).toInt() - 1]}${expiry[3]}"
            else -> symbol
        }
    /** How many units one contract moves: 100 for options, 1 otherwise. */
    val factor: XBigNum get() = multiplier?.toXBigNum() ?: XBigNum.ONE
}

/** One leg of a combo: [ratio] contracts of [instrument] bought or sold per combo. */
data class Leg(val instrument: Instrument, val ratio: Int, val action: String) {
    val sign: Int get() = if (action == "BUY") ratio else -ratio
}

/** The month codes of futures (F = January ... Z = December). */
const val FUTURE_MONTH_CODES = "FGHJKMNQUVXZ"

/** The number with [scale] decimals, written out (Double's text may be in exponent form). */
fun Double.plain(scale: Int): XBigNum =
    java.math.BigDecimal(this).setScale(scale, java.math.RoundingMode.HALF_UP).toPlainString().toXBigNum()

class Position(val instrument: Instrument, var quantity: XBigNum, var avgCost: XBigNum, var realized: XBigNum = XBigNum.ZERO)

class Order(
    val orderId: Int,
    val permId: Int,
    val clientId: Int?,
    val instrument: Instrument,
    var action: String,
    var quantity: XBigNum,
    var orderType: String,
    var lmtPrice: XBigNum?,
    var auxPrice: XBigNum?,
    var tif: String?,
    val account: String,
    var orderRef: String?,
    var parentId: Int,
    var transmit: Boolean,
    var ocaGroup: String? = null,
    /** Whether the order's conditions hold now (TWS holds a conditional order until they do). */
    var conditionsMet: () -> Boolean = { true },
    var status: String = "PreSubmitted",
    var filled: XBigNum = XBigNum.ZERO,
    var avgFillPrice: XBigNum = XBigNum.ZERO,
    var lastFillPrice: XBigNum = XBigNum.ZERO,
) {
    val remaining: XBigNum get() = quantity - filled
    val isOpen: Boolean get() = status != "Filled" && status != "Cancelled" && status != "Inactive"
}

class Execution(
    val execId: String,
    val order: Order,
    /** The contract traded: the order's, or for a combo one of its legs. */
    val instrument: Instrument,
    val shares: XBigNum,
    val price: XBigNum,
    val time: LocalDateTime,
    val cumQty: XBigNum,
    val avgPrice: XBigNum,
    val commission: XBigNum,
    val realizedPnL: XBigNum?,
    /** The orders of the same OCA group that this fill cancelled. */
    val cancelled: List<Order> = emptyList(),
)

/**
 * The stand-in's book. All access goes through [lock], since several client sessions may touch it at once.
 *
 * Prices come from the command line or a file ([loadPrices]); a limit order fills when its limit is at or
 * through the current price (a buy at or above it, a sell at or below it), a market order fills at once, and
 * each fill moves the position, the cash and the realized P&L.
 */
class StandInState(
    val account: String = "DU0000001",
    var cash: XBigNum = XBigNum(100_000),
    val baseCurrency: String = "USD",
) {
    val lock = Any()

    private var nextConId = 100_001
    private var nextPermId = 1_000_001
    private var nextExecId = 1

    /** Known contracts by conId. */
    val instruments = linkedMapOf<Int, Instrument>()
    /** Current price by conId. */
    private val prices = mutableMapOf<Int, XBigNum>()
    /** Price at the start of the day (the price first set), for the daily P&L. */
    private val closes = mutableMapOf<Int, XBigNum>()
    val positions = linkedMapOf<Int, Position>()
    val orders = linkedMapOf<Int, Order>()
    val executions = mutableListOf<Execution>()
    /** The OCA groups of which a member has filled: TWS cancels at once an order placed into one of them. */
    private val filledOcaGroups = mutableSetOf<String>()

    // ------------------------------------------------------------------ contracts and prices

    /** Sets the price of [symbol] (adding it as a contract of [secType] if new); returns the contract. */
    fun setPrice(symbol: String, price: XBigNum, secType: String = "STK", currency: String = baseCurrency): Instrument =
        synchronized(lock) {
            // Every new stock gets NASDAQ as its primary exchange and every new index CBOE,
            // whatever market really lists it; TWS reports the contract's actual listing.
            val instrument = instruments.values.firstOrNull { it.symbol == symbol && it.secType == secType }
                ?: Instrument(nextConId++, symbol, secType, currency, if (secType == "IND") "CBOE" else "SMART",
                    primaryExchange = if (secType == "STK") "NASDAQ" else null)
                    .also { instruments[it.conId] = it }
            prices[instrument.conId] = price
            // The first price set stays the close for the rest of the run, so the daily P&L never
            // starts over on a new trading day as it does in TWS.
            closes.putIfAbsent(instrument.conId, price)
            instrument
        }

    /**
     * Reads prices from lines `SYMBOL PRICE [SECTYPE] [CURRENCY]` (or `SYMBOL=PRICE`); blank lines and lines
     * starting with # are skipped.
     */
    fun loadPrices(lines: List<String>) {
        lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val parts = line.split('=', ' ', '\t', ';', ',').filter { it.isNotEmpty() }
            require(parts.size >= 2) { "Preiszeile '$line': erwartet 'SYMBOL PREIS [SECTYPE] [WÄHRUNG]'" }
            setPrice(parts[0].uppercase(), parts[1].toXBigNum(), parts.getOrNull(2)?.uppercase() ?: "STK",
                parts.getOrNull(3)?.uppercase() ?: baseCurrency)
        }
    }

    fun loadPrices(file: File) = loadPrices(file.readLines())

    /**
     * Current price of the contract: an option's follows its underlying (Black-Scholes at [VOLATILITY]), a
     * future's is its index carried at [RATE] to expiry, a combo's is the net of its legs (bought legs plus,
     * sold legs minus).
     */
    fun price(instrument: Instrument): XBigNum? = synchronized(lock) {
        prices[instrument.conId] ?: derived(instrument) { price(it) }
    }

    fun close(instrument: Instrument): XBigNum? = synchronized(lock) {
        closes[instrument.conId] ?: derived(instrument) { close(it) }
    }

    private fun derived(instrument: Instrument, of: (Instrument) -> XBigNum?): XBigNum? {
        if (instrument.secType == "BAG") {
            return instrument.legs.fold(XBigNum.ZERO as XBigNum?) { sum, leg -> of(leg.instrument)?.let { p -> sum?.plus(p * leg.sign) } }
        }
        val u = instrument.underlying?.let { of(it) } ?: return null
        if (instrument.secType == "FUT") {
            val carried = u.toString().toDouble() * (1 + RATE * yearsToExpiry(instrument))
            return (kotlin.math.round(carried * 4) / 4).plain(2)
        }
        return optionPrice(instrument, u)
    }

    private fun optionPrice(option: Instrument, underlyingPrice: XBigNum): XBigNum {
        val years = yearsToExpiry(option)
        val u = underlyingPrice.toString().toDouble()
        val k = option.strike.toString().toDouble()
        val price = if (option.right == Right.CALL) preisCall(u, RATE, VOLATILITY, years, k) else preisPut(u, RATE, VOLATILITY, years, k)
        return price.plain(2)
    }

    /** Years until the close (16:00 New York) of the expiry day, at least a quarter hour. */
    fun yearsToExpiry(option: Instrument): Double =
        java.time.Duration.between(ZonedDateTime.now(NEW_YORK), LocalDate.parse(option.expiry, YMD).atTime(CLOSE).atZone(NEW_YORK))
            .toMinutes().coerceAtLeast(15) / (365.0 * 24 * 60)

    /**
     * The contracts that match the fields given (null fields match all); options come from the chains of
     * their underlying, futures from the months listed for their index, a continuous future (CONTFUT) is the
     * front month.
     */
    fun find(
        conId: Int?, symbol: String?, secType: String?, expiry: String? = null, strike: XBigNum? = null,
        right: Right? = null, currency: String? = null, tradingClass: String? = null,
    ): List<Instrument> = synchronized(lock) {
        // A conId is found only for a contract already made here, so an option not yet listed
        // through its chain cannot be looked up by conId alone, though TWS resolves any valid
        // conId.
        if (conId != null && conId != 0) return listOfNotNull(instruments[conId])
        if (symbol == null) return emptyList()
        when (secType) {
            "OPT", "FOP" -> {
                val underlying = instruments.values.firstOrNull { it.symbol == symbol && it.secType in UNDERLYING_TYPES } ?: return emptyList()
                optionClasses(underlying).filterKeys { tradingClass == null || it == tradingClass }.flatMap { (cls, expiries) ->
                    expiries.filter { expiry == null || it.startsWith(expiry) }.flatMap { exp ->
                        chainStrikes(underlying, exp).filter { strike == null || it.compareTo(strike) == 0 }.flatMap { k ->
                            Right.entries.filter { right == null || it == right }.map { option(underlying, cls, exp, k, it) }
                        }
                    }
                }
            }
            "FUT", "CONTFUT" -> FUTURE_ROOTS.filterValues { it.first == symbol }.keys
                .flatMap { index -> instruments.values.filter { it.symbol == index && it.secType == "IND" } }
                .flatMap { futures(it) }.filter { expiry == null || it.expiry!!.startsWith(expiry) }
                .let { if (secType == "CONTFUT") it.take(1) else it }
            else -> instruments.values.filter {
                it.symbol == symbol && it.secType in UNDERLYING_TYPES && (secType == null || it.secType == secType) &&
                    (currency == null || it.currency == currency)
            }
        }
    }

    /** The combo of [legs] (conId, ratio, action), or null when a leg is unknown. */
    fun combo(legs: List<Triple<Int?, Int?, String?>>): Instrument? = synchronized(lock) {
        val resolved = legs.map { (conId, ratio, action) ->
            Leg(instruments[conId ?: 0] ?: return null, ratio ?: 1, action?.uppercase() ?: "BUY")
        }
        if (resolved.isEmpty()) return null
        instruments.values.firstOrNull { it.secType == "BAG" && it.legs == resolved }
            ?: Instrument(nextConId++, resolved.first().instrument.symbol, "BAG", resolved.first().instrument.currency, "SMART",
                legs = resolved).also { instruments[it.conId] = it }
    }

    private fun option(underlying: Instrument, tradingClass: String, expiry: String, strike: XBigNum, right: Right): Instrument =
        instruments.values.firstOrNull {
            it.underlying == underlying && it.tradingClass == tradingClass && it.expiry == expiry &&
                it.strike!!.compareTo(strike) == 0 && it.right == right
        } ?: Instrument(nextConId++, underlying.symbol, "OPT", underlying.currency, "SMART", expiry = expiry, strike = strike,
            right = right, multiplier = "100", underlying = underlying, tradingClass = tradingClass).also { instruments[it.conId] = it }

    /** The futures on [index] (none if it has no future root): the next four quarterly months, front month first. */
    fun futures(index: Instrument): List<Instrument> = synchronized(lock) {
        val (root, exchange, multiplier) = FUTURE_ROOTS[index.symbol] ?: return emptyList()
        val today = today()
        generateSequence(today.withDayOfMonth(1)) { it.plusMonths(1) }.filter { it.monthValue % 3 == 0 }
            .map { thirdFriday(it) }.filter { !it.isBefore(today) }.take(4).map { it.format(YMD) }.toList()
            .map { exp ->
                instruments.values.firstOrNull { it.secType == "FUT" && it.symbol == root && it.expiry == exp }
                    ?: Instrument(nextConId++, root, "FUT", index.currency, exchange, expiry = exp, multiplier = multiplier,
                        underlying = index).also { instruments[it.conId] = it }
            }
    }

    /** Today in New York, where the US market keeps its session. */
    fun today(): LocalDate = LocalDate.now(NEW_YORK)

    /**
     * The option classes of [underlying] with their expiries (yyyyMMdd): the monthly third Friday for a year
     * (SPX: class SPX); SPXW, SPY, QQQ and IWM every trading day, other underlyings every Friday, today's
     * included, for [CHAIN_DAYS] days, and the monthlies after.
     */
    fun optionClasses(underlying: Instrument): Map<String, List<String>> {
        val days = (0L..365L).map { today().plusDays(it) }.filter { isTradingDay(it) }
        val monthly = days.filter { it == thirdFriday(it) }
        val near = days.filter { it.isBefore(today().plusDays(CHAIN_DAYS)) }
        val short = if (underlying.symbol in DAILY_EXPIRIES || underlying.symbol == "SPX") near else near.filter { it.dayOfWeek == DayOfWeek.FRIDAY }
        val listed = (short + monthly).distinct().sorted().map { it.format(YMD) }
        return if (underlying.symbol == "SPX") linkedMapOf("SPX" to monthly.map { it.format(YMD) }, "SPXW" to listed)
        else mapOf(underlying.symbol to listed)
    }

    /** All expiries of [underlying]'s classes. */
    fun chainExpiries(underlying: Instrument): List<String> = optionClasses(underlying).values.flatten().distinct().sorted()

    /**
     * The strikes of [underlying] for [expiry] (the furthest one if null) at the market's increments: the
     * increment within 1.5 standard deviations of the model (deltas from about 0.07 to 0.93; at least ten
     * strikes) either side of the price, five times it out to 2.5 standard deviations (deltas to 0.01 and 0.99).
     */
    fun chainStrikes(underlying: Instrument, expiry: String? = null): List<XBigNum> {
        val price = prices[underlying.conId] ?: return emptyList()
        val step = strikeStep(underlying, price)
        val exp = expiry ?: chainExpiries(underlying).lastOrNull() ?: return emptyList()
        val years = yearsToExpiry(Instrument(0, underlying.symbol, "OPT", expiry = exp))
        val sd = price.toString().toDouble() * VOLATILITY * kotlin.math.sqrt(years) / step.toString().toDouble()
        val near = (1.5 * sd).toInt().coerceAtLeast(10)
        val far = maxOf((2.5 * sd).toInt(), near)
        val atm = price.round(step * 5)
        return (-far..far).filter { kotlin.math.abs(it) <= near || it % 5 == 0 }.map { atm + step * it }.filter { it > XBigNum.ZERO }
    }

    /** The strike increment: 5 points for indexes (10 from 10,000), for stocks and ETFs by price level. */
    fun strikeStep(underlying: Instrument, price: XBigNum): XBigNum = when {
        underlying.secType == "IND" -> XBigNum(if (price < XBigNum(100)) 1 else if (price < XBigNum(10_000)) 5 else 10)
        underlying.symbol in DAILY_EXPIRIES || price < XBigNum(25) -> if (price < XBigNum(25)) "0.5".toXBigNum() else XBigNum.ONE
        price < XBigNum(200) -> "2.5".toXBigNum()
        else -> XBigNum(5)
    }

    // ------------------------------------------------------------------ orders

    fun newPermId(): Int = synchronized(lock) { nextPermId++ }

    /** Cancels [order] when it is transmitted into an OCA group of which a member has already filled, as TWS does. */
    fun cancelIfOcaGroupFilled(order: Order) = synchronized(lock) {
        if (order.isOpen && order.transmit && order.ocaGroup in filledOcaGroups) order.status = "Cancelled"
    }

    /**
     * Fills [order] fully when it may fill now: a market order at once, a limit order at or through the price,
     * a stop order when the price reaches its stop; a child (parentId) only once its parent has filled, a conditional order once its conditions hold. Returns
     * the executions (one per leg for a combo), none if it does not fill.
     */
    fun tryFill(order: Order): List<Execution> = synchronized(lock) {
        if (!order.isOpen || !order.transmit) return emptyList()
        if (order.parentId != 0 && orders[order.parentId]?.let { it.status != "Filled" } == true) return emptyList()
        if (!order.conditionsMet()) return emptyList()
        val price = price(order.instrument) ?: return emptyList()
        val buy = order.action == "BUY"
        // Only market, limit and stop orders can fill; any other type (a stop-limit, a trailing
        // stop) stays open for good, whereas TWS works those types.
        val fills = when (order.orderType) {
            "MKT" -> true
            "LMT" -> order.lmtPrice?.let { limit -> if (buy) limit >= price else limit <= price } ?: false
            "STP" -> order.auxPrice?.let { stop -> if (buy) price >= stop else price <= stop } ?: false
            else -> false
        }
        if (!fills) return emptyList()
        // The whole remaining quantity fills at once at the current price, so an order is never
        // left partly filled here, as it can be in TWS.
        fill(order, order.remaining, price)
    }

    private fun fill(order: Order, shares: XBigNum, price: XBigNum): List<Execution> {
        val cumQty = order.filled + shares
        order.avgFillPrice = (order.avgFillPrice * order.filled + price * shares) / cumQty
        order.filled = cumQty
        order.lastFillPrice = price
        order.status = if (order.remaining.compareTo(XBigNum.ZERO) == 0) "Filled" else "Submitted"
        // One OCA group: the first fill cancels the others, and the group stays filled for orders placed into it later.
        val cancelled = order.ocaGroup?.takeIf { it.isNotEmpty() }?.let { group ->
            filledOcaGroups += group
            orders.values.filter { it !== order && it.isOpen && it.ocaGroup == group }.onEach { it.status = "Cancelled" }
        } ?: emptyList()
        val sign = if (order.action == "BUY") 1 else -1
        val parts = if (order.instrument.legs.isEmpty()) listOf(Triple(order.instrument, shares * sign, price))
        else order.instrument.legs.map { Triple(it.instrument, shares * (it.sign * sign), price(it.instrument) ?: XBigNum.ZERO) }
        return parts.mapIndexed { i, (instrument, signed, legPrice) ->
            book(order, instrument, signed, legPrice, if (i == 0) cancelled else emptyList())
        }
    }

    /** Books one execution of [signed] units of [instrument] at [price] into position, cash and realized P&L. */
    private fun book(order: Order, instrument: Instrument, signed: XBigNum, price: XBigNum, cancelled: List<Order>): Execution {
        val shares = signed.abs()
        val factor = instrument.factor
        val position = positions.getOrPut(instrument.conId) { Position(instrument, XBigNum.ZERO, XBigNum.ZERO) }
        // IB's fixed rate: 0.005 per share (0.65 per option contract, 0.85 per future), at least 1.00
        val rate = when (instrument.secType) { "OPT" -> "0.65"; "FUT" -> "0.85"; else -> "0.005" }.toXBigNum()
        val commission = maxOf(shares * rate, XBigNum.ONE)
        val costPerUnit = price * factor
        var realized: XBigNum? = null
        val old = position.quantity
        if (old.compareTo(XBigNum.ZERO) == 0 || (old > XBigNum.ZERO) == (signed > XBigNum.ZERO)) {
            // opening or adding: the average cost is weighted
            val total = old.abs() + shares
            position.avgCost = (position.avgCost * old.abs() + costPerUnit * shares) / total
        } else {
            // closing (and perhaps reversing)
            val closed = minOf(old.abs(), shares)
            val sign = if (old > XBigNum.ZERO) XBigNum.ONE else XBigNum.MINUS_ONE
            realized = (costPerUnit - position.avgCost) * closed * sign
            position.realized = position.realized + realized
            if (shares > old.abs()) position.avgCost = costPerUnit
        }
        position.quantity = old + signed
        if (position.quantity.compareTo(XBigNum.ZERO) == 0) position.avgCost = XBigNum.ZERO
        cash = cash - signed * costPerUnit - commission

        val execution = Execution(
            execId = "0000e0d5.%08x.01.01".format(nextExecId++), order = order, instrument = instrument, shares = shares,
            price = price, time = LocalDateTime.now(ZoneOffset.UTC), cumQty = order.filled, avgPrice = order.avgFillPrice,
            commission = commission, realizedPnL = realized, cancelled = cancelled,
        )
        executions += execution
        return execution
    }

    // ------------------------------------------------------------------ account figures

    fun marketValue(position: Position): XBigNum =
        position.quantity * (price(position.instrument) ?: XBigNum.ZERO) * position.instrument.factor

    fun unrealized(position: Position): XBigNum = marketValue(position) - position.quantity * position.avgCost

    /** P&L since the start of the day: the move from the day's first price on the position held now. */
    fun daily(position: Position): XBigNum =
        position.quantity * ((price(position.instrument) ?: XBigNum.ZERO) - (close(position.instrument) ?: XBigNum.ZERO)) *
            position.instrument.factor + position.realized

    /** The account's summary values by IB tag, computed from cash and positions. */
    fun accountValues(): Map<String, XBigNum> = synchronized(lock) {
        val gross = positions.values.fold(XBigNum.ZERO) { acc, p -> acc + marketValue(p).abs() }
        val net = positions.values.fold(cash) { acc, p -> acc + marketValue(p) }
        val unrealized = positions.values.fold(XBigNum.ZERO) { acc, p -> acc + unrealized(p) }
        val realized = positions.values.fold(XBigNum.ZERO) { acc, p -> acc + p.realized }
        // Reg T: a quarter of the gross position value as maintenance, half as initial margin
        val maint = gross / 4
        val init = gross / 2
        linkedMapOf(
            "NetLiquidation" to net,
            "TotalCashValue" to cash,
            "SettledCash" to cash,
            "GrossPositionValue" to gross,
            "EquityWithLoanValue" to net,
            "InitMarginReq" to init,
            "MaintMarginReq" to maint,
            "AvailableFunds" to net - init,
            "ExcessLiquidity" to net - maint,
            "BuyingPower" to (net - init) * 4,
            "Cushion" to if (net > XBigNum.ZERO) ((net - maint) / net).round("0.0001".toXBigNum()) else XBigNum.ZERO,
            "UnrealizedPnL" to unrealized,
            "RealizedPnL" to realized,
        )
    }

    companion object {
        val NEW_YORK: ZoneId = ZoneId.of("America/New_York")
        val OPEN: LocalTime = LocalTime.of(9, 30)
        val CLOSE: LocalTime = LocalTime.of(16, 0)
        /** Weekdays: the stand-in (a module below the program) cannot reach the program's NYSE holiday calendar. */
        fun isTradingDay(day: LocalDate): Boolean = day.dayOfWeek != DayOfWeek.SATURDAY && day.dayOfWeek != DayOfWeek.SUNDAY
        fun thirdFriday(inMonth: LocalDate): LocalDate = inMonth.with(TemporalAdjusters.dayOfWeekInMonth(3, DayOfWeek.FRIDAY))
        /** The underlyings with an expiry every trading day (SPX has them as class SPXW). */
        val DAILY_EXPIRIES = setOf("SPY", "QQQ", "IWM")
        /** Days ahead with daily or weekly expiries (the 45DTE strangle looks about 45 days out). */
        const val CHAIN_DAYS = 70L
        val UNDERLYING_TYPES = setOf("STK", "IND", "CASH", "CFD")
        /** Index to future root, its exchange and multiplier. */
        val FUTURE_ROOTS = mapOf("SPX" to Triple("ES", "CME", "50"), "NDX" to Triple("NQ", "CME", "20"), "RUT" to Triple("RTY", "CME", "50"))
        /** Options are priced by the project's Black-Scholes at this volatility and interest rate. */
        const val VOLATILITY = 0.25
        const val RATE = 0.04
        val YMD: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
        val EXEC_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss")
    }
}
