// Stands in for the book that TWS keeps for an Interactive Brokers account: the account and its cash, the
// contracts the stand-in knows with their current prices, the positions, the orders placed and the
// executions. Every answer of the stand-in's handlers is read from this state, and orders change it.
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
import java.time.ZoneOffset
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
) {
    val localSymbol: String
        get() = if (secType == "OPT") "$symbol ${expiry!!.substring(2)}${if (right == Right.CALL) "C" else "P"}${strike}" else symbol
    val tradingClass: String get() = symbol
    /** How many units one contract moves: 100 for options, 1 otherwise. */
    val factor: XBigNum get() = multiplier?.toXBigNum() ?: XBigNum.ONE
}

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
    val shares: XBigNum,
    val price: XBigNum,
    val time: LocalDateTime,
    val cumQty: XBigNum,
    val avgPrice: XBigNum,
    val commission: XBigNum,
    val realizedPnL: XBigNum?,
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

    // ------------------------------------------------------------------ contracts and prices

    /** Sets the price of [symbol] (adding it as a contract of [secType] if new); returns the contract. */
    fun setPrice(symbol: String, price: XBigNum, secType: String = "STK", currency: String = baseCurrency): Instrument =
        synchronized(lock) {
            val instrument = instruments.values.firstOrNull { it.symbol == symbol && it.secType == secType }
                ?: Instrument(nextConId++, symbol, secType, currency, if (secType == "IND") "CBOE" else "SMART",
                    primaryExchange = if (secType == "STK") "NASDAQ" else null)
                    .also { instruments[it.conId] = it }
            prices[instrument.conId] = price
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

    /** Current price of the contract; an option's price follows its underlying (Black-Scholes at [VOLATILITY]). */
    fun price(instrument: Instrument): XBigNum? = synchronized(lock) {
        prices[instrument.conId] ?: instrument.underlying?.let { und -> price(und)?.let { optionPrice(instrument, it) } }
    }

    fun close(instrument: Instrument): XBigNum? = synchronized(lock) {
        closes[instrument.conId] ?: instrument.underlying?.let { und -> closes[und.conId]?.let { optionPrice(instrument, it) } }
    }

    private fun optionPrice(option: Instrument, underlyingPrice: XBigNum): XBigNum {
        val years = yearsToExpiry(option)
        val u = underlyingPrice.toString().toDouble()
        val k = option.strike.toString().toDouble()
        val price = if (option.right == Right.CALL) preisCall(u, RATE, VOLATILITY, years, k) else preisPut(u, RATE, VOLATILITY, years, k)
        return price.plain(2)
    }

    /** Years until the option's expiry, at least one day. */
    fun yearsToExpiry(option: Instrument): Double =
        java.time.temporal.ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(option.expiry, YMD)).coerceAtLeast(1) / 365.0

    /** The contracts that match the fields given (null fields match all); options come from the chain. */
    fun find(
        conId: Int?, symbol: String?, secType: String?, expiry: String? = null, strike: XBigNum? = null,
        right: Right? = null, currency: String? = null,
    ): List<Instrument> = synchronized(lock) {
        if (conId != null && conId != 0) return listOfNotNull(instruments[conId])
        if (symbol == null) return emptyList()
        when (secType) {
            "OPT", "FOP" -> {
                val underlying = instruments.values.firstOrNull { it.symbol == symbol && it.secType != "OPT" } ?: return emptyList()
                chainExpiries().filter { expiry == null || it.startsWith(expiry) }.flatMap { exp ->
                    chainStrikes(underlying).filter { strike == null || it.compareTo(strike) == 0 }.flatMap { k ->
                        Right.entries.filter { right == null || it == right }.map { option(underlying, exp, k, it) }
                    }
                }
            }
            else -> instruments.values.filter {
                it.symbol == symbol && it.secType != "OPT" && (secType == null || it.secType == secType) &&
                    (currency == null || it.currency == currency)
            }
        }
    }

    private fun option(underlying: Instrument, expiry: String, strike: XBigNum, right: Right): Instrument =
        instruments.values.firstOrNull {
            it.underlying == underlying && it.expiry == expiry && it.strike!!.compareTo(strike) == 0 && it.right == right
        } ?: Instrument(nextConId++, underlying.symbol, "OPT", underlying.currency, "SMART", expiry = expiry, strike = strike,
            right = right, multiplier = "100", underlying = underlying).also { instruments[it.conId] = it }

    /** The next four Friday expiries, as yyyyMMdd. */
    fun chainExpiries(): List<String> {
        val first = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.FRIDAY))
        return (0L until 4L).map { first.plusWeeks(it).format(YMD) }
    }

    /** Ten strikes either side of the underlying's price, 1 apart below 50, 5 below 500, else 10. */
    fun chainStrikes(underlying: Instrument): List<XBigNum> {
        val price = prices[underlying.conId] ?: return emptyList()
        val step = XBigNum(if (price < XBigNum(50)) 1 else if (price < XBigNum(500)) 5 else 10)
        val atm = price.round(step)
        return (-10..10).map { atm + step * it }.filter { it > XBigNum.ZERO }
    }

    // ------------------------------------------------------------------ orders

    fun newPermId(): Int = synchronized(lock) { nextPermId++ }

    /** Fills [order] fully at [price] when it may fill now; returns the execution or null. */
    fun tryFill(order: Order): Execution? = synchronized(lock) {
        if (!order.isOpen || !order.transmit) return null
        val price = price(order.instrument) ?: return null
        val fills = when (order.orderType) {
            "MKT" -> true
            "LMT" -> order.lmtPrice?.let { limit -> if (order.action == "BUY") limit >= price else limit <= price } ?: false
            else -> false
        }
        if (!fills) return null
        fill(order, order.remaining, price)
    }

    private fun fill(order: Order, shares: XBigNum, price: XBigNum): Execution {
        val signed = if (order.action == "BUY") shares else -shares
        val factor = order.instrument.factor
        val position = positions.getOrPut(order.instrument.conId) { Position(order.instrument, XBigNum.ZERO, XBigNum.ZERO) }
        // IB's fixed rate: 0.005 per share (0.65 per option contract), at least 1.00
        val rate = if (order.instrument.secType == "OPT") "0.65".toXBigNum() else "0.005".toXBigNum()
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

        val cumQty = order.filled + shares
        order.avgFillPrice = (order.avgFillPrice * order.filled + price * shares) / cumQty
        order.filled = cumQty
        order.lastFillPrice = price
        order.status = if (order.remaining.compareTo(XBigNum.ZERO) == 0) "Filled" else "Submitted"
        val execution = Execution(
            execId = "0000e0d5.%08x.01.01".format(nextExecId++), order = order, shares = shares, price = price,
            time = LocalDateTime.now(ZoneOffset.UTC), cumQty = cumQty, avgPrice = order.avgFillPrice,
            commission = commission, realizedPnL = realized,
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
        /** Options are priced by the project's Black-Scholes at this volatility and interest rate. */
        const val VOLATILITY = 0.25
        const val RATE = 0.04
        val YMD: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
        val EXEC_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss")
    }
}
