// Stands in for TWS's market data: reqMktData as snapshot and as stream (bid, ask, last and close at the
// stand-in's current price, a combo's the net of its legs, for options also the model's greeks, then
// tickSnapshotEnd for a snapshot), cancelMktData, and reqHistoricalData (bars of the size asked on the New York
// session up to the end time asked: daily bars on trading days, intraday bars from 09:30 to 16:00; today's
// prices move from the day's first price to the current one, the volume is the stand-in's model), with
// cancelHistoricalData. An unknown contract is answered with TWS's error 200 for the request id.
package com.weldenor.trading.ib.tws.server.standin

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.delta
import com.weldenor.trading.common.theta
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.CancelHistoricalDataRequest
import com.weldenor.trading.ib.tws.api.request.CancelMktDataRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.response.HistoricalDataResponse
import com.weldenor.trading.ib.tws.api.response.MarketDataTypeResponse
import com.weldenor.trading.ib.tws.api.response.TickOptionComputationResponse
import com.weldenor.trading.ib.tws.api.response.TickPriceResponse
import com.weldenor.trading.ib.tws.api.response.TickReqParamsResponse
import com.weldenor.trading.ib.tws.api.response.TickSizeResponse
import com.weldenor.trading.ib.tws.api.response.TickSnapshotEndResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.MarketDataType
import com.weldenor.trading.ib.tws.api.type.TickType
import com.weldenor.trading.ib.tws.server.typedServerCommand
import com.weldenor.trading.ib.tws.test.server.command.TwsServerCommand
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.emptyFlow

class MarketDataServerCommands(private val book: StandInState) {

    fun commands(): List<TwsServerCommand<out TwsRequest>> = listOf(
        typedServerCommand<CancelMktDataRequest> { request, state ->
            StandInSessions.of(state).marketData.remove(request.tickerId)
            emptyFlow()
        },
        // Bars are sent in one answer, so there is nothing left to stop.
        typedServerCommand<CancelHistoricalDataRequest> { _, _ -> emptyFlow() },
    )

    /** reqMktData (message id 1). */
    fun marketData(f: RawFields, state: TwsCommunicationState): List<TwsResponse> {
        f.int() // version
        val requestId = f.int() ?: -1
        val contract = RawContract.read(f)
        // a combo's legs: conId, ratio, action, exchange each
        val legs = if (contract.secType == "BAG") (1..(f.int() ?: 0)).map { Triple(f.int(), f.int(), f.str()).also { f.str() } } else null
        if (f.bool()) repeat(3) { f.str() } // delta neutral contract
        f.str() // generic ticks
        val snapshot = f.bool()
        val instrument = (if (legs != null) listOfNotNull(book.combo(legs)) else contract.find(book)).singleOrNull()
            ?: return listOf(StandInMessages.error(requestId, 200, "No security definition has been found for the request"))
        if (!snapshot) StandInSessions.of(state).marketData[requestId] = instrument.conId
        return buildList {
            // as TWS: the request's parameters (tick size, permissions for snapshots) and the data type first
            add(TickReqParamsResponse(requestId, "0.01".toXBigNum(), "SMART", 3))
            // The type is always LIVE here, while TWS reports the type in effect for the session,
            // which can be delayed or frozen.
            add(MarketDataTypeResponse(1, requestId, MarketDataType.LIVE))
            addAll(quote(requestId, instrument))
            if (snapshot) add(TickSnapshotEndResponse(requestId = requestId))
        }
    }

    /** Bid, ask and last at the current price, their sizes, the day's volume and the close. */
    fun quote(requestId: Int, instrument: Instrument): List<TwsResponse> {
        val price = book.price(instrument)
        val close = book.close(instrument)
        val attribs = TickPriceResponse.TickAttribute(canAutoExecute = true, pastLimit = false, preOpen = false)
        val size = XBigNum(if (instrument.secType == "OPT") 10 else 100)
        return buildList {
            if (price != null) {
                // Bid, ask and last are one price here, with no spread, unlike TWS, which sends
                // the market's own bid and ask.
                add(TickPriceResponse(6, requestId, TickType.BID, price, size, attribs))
                add(TickPriceResponse(6, requestId, TickType.ASK, price, size, attribs))
                add(TickPriceResponse(6, requestId, TickType.LAST, price, size, attribs))
                add(TickSizeResponse(6, requestId, TickType.BID_SIZE, size))
                add(TickSizeResponse(6, requestId, TickType.ASK_SIZE, size))
                add(TickSizeResponse(6, requestId, TickType.LAST_SIZE, size))
                add(TickSizeResponse(6, requestId, TickType.VOLUME, volume(instrument)))
            }
            if (close != null) add(TickPriceResponse(6, requestId, TickType.CLOSE, close, XBigNum.ZERO, attribs))
            if (price != null && instrument.secType == "OPT") add(greeks(requestId, instrument, price))
        }
    }

    /** The model's option computation: the stand-in's volatility and the project's Black-Scholes greeks. */
    private fun greeks(requestId: Int, option: Instrument, price: XBigNum): TickOptionComputationResponse {
        val underlyingPrice = book.price(option.underlying!!)!!
        val u = underlyingPrice.toString().toDouble()
        val k = option.strike.toString().toDouble()
        val years = book.yearsToExpiry(option)
        val vola = StandInState.VOLATILITY
        // Gamma and vega stay null here and the volatility is a fixed one, while TWS's model
        // computation fills in all of its greeks.
        return TickOptionComputationResponse(
            requestId = requestId, tickType = TickType.MODEL_OPTION, tickAttrib = 1,
            impliedVolatility = vola.plain(4),
            delta = delta(u, k, StandInState.RATE, vola, years, option.right!!).plain(4),
            optPrice = price, pvDividend = XBigNum.ZERO, gamma = null, vega = null,
            theta = theta(u, k, StandInState.RATE, vola, years, option.right).plain(4),
            underlyingPrice = underlyingPrice,
        )
    }

    /** The volume traded today through the stand-in's executions in the contract. */
    private fun volume(instrument: Instrument): XBigNum = synchronized(book.lock) {
        book.executions.filter { it.instrument == instrument }.fold(XBigNum.ZERO) { acc, e -> acc + e.shares }
    }

    /** reqHistoricalData (message id 20), from the server version of synthetic realtime bars on. */
    fun historicalData(f: RawFields, state: TwsCommunicationState): List<TwsResponse> {
        val requestId = f.int() ?: -1
        val contract = RawContract.read(f)
        f.bool() // include expired
        val endText = f.str()
        val barSize = f.str() ?: "1 day"
        val duration = f.str() ?: "1 D"
        val instrument = contract.find(book).singleOrNull()
            ?: return listOf(StandInMessages.error(requestId, 200, "No security definition has been found for the request"))
        val price = book.price(instrument)
            ?: return listOf(StandInMessages.error(requestId, 162, "Historical Market Data Service error message:HMDS query returned no data"))
        val barSeconds = seconds(barSize)
            ?: return listOf(StandInMessages.error(requestId, 321, "Error validating request.-'bZ' : cause - Invalid bar size '$barSize'"))
        val durationSeconds = duration.trim().split(' ').takeIf { it.size == 2 }
            ?.let { (n, unit) -> seconds("$n ${DURATION_UNITS[unit] ?: unit}") }
            ?: return listOf(StandInMessages.error(requestId, 321, "Error validating request.-'bZ' : cause - Invalid duration '$duration'"))
        val end = endText?.let { parseEnd(it) } ?: LocalDateTime.now(ZoneOffset.UTC)
        val start = end.minusSeconds(durationSeconds)
        val daily = barSeconds >= 86_400
        val close = book.close(instrument) ?: price
        val nyEnd = end.atZone(ZoneOffset.UTC).withZoneSameInstant(StandInState.NEW_YORK)
        val nyStart = start.atZone(ZoneOffset.UTC).withZoneSameInstant(StandInState.NEW_YORK)
        // the New York session's bars: daily bars on trading days, intraday bars from 09:30 to 16:00
        val days = generateSequence(nyStart.toLocalDate()) { it.plusDays(1) }.takeWhile { !it.isAfter(nyEnd.toLocalDate()) }
            .filter { StandInState.isTradingDay(it) }
        val starts = if (daily) days.map { it.atTime(StandInState.OPEN).atZone(StandInState.NEW_YORK) }.filter { !it.toLocalDate().isBefore(nyStart.toLocalDate()) }
        else days.flatMap { day ->
            generateSequence(day.atTime(StandInState.OPEN).atZone(StandInState.NEW_YORK)) { it.plusSeconds(barSeconds) }
                .takeWhile { it.toLocalTime().isBefore(StandInState.CLOSE) && it.toLocalDate() == day }
        }.filter { !it.isBefore(nyStart) && it.isBefore(nyEnd) }
        val bars = starts.toList().takeLast(MAX_BARS).map { time ->
            val p = barPrice(time, close, price)
            // Open, high, low, close and average are one price here and the count is 0, while
            // TWS's bars carry the trades made in the bar.
            HistoricalDataResponse.Bar(
                timestamp = if (daily) time.format(DAY) else time.withZoneSameInstant(ZoneOffset.UTC).format(INTRADAY) + " UTC",
                open = p, high = p, low = p, close = p, volume = barVolume(instrument, time, barSeconds), wap = p,
                hasGaps = null, count = 0,
            )
        }
        return listOf(HistoricalDataResponse(null, requestId, start.format(DASH), end.format(DASH), bars))
    }

    /**
     * The price in a bar: the day's first price before today; today, on the way from it (at the open) to the
     * current price (now), so that the session's move since the open is the move of the stand-in's price.
     */
    private fun barPrice(time: ZonedDateTime, first: XBigNum, current: XBigNum): XBigNum {
        val now = ZonedDateTime.now(StandInState.NEW_YORK)
        if (time.toLocalDate() != now.toLocalDate()) return first
        val open = time.toLocalDate().atTime(StandInState.OPEN).atZone(StandInState.NEW_YORK)
        val share = java.time.Duration.between(open, time).seconds.toDouble() / java.time.Duration.between(open, now).seconds.coerceAtLeast(1)
        val f = first.toString().toDouble()
        return (f + (current.toString().toDouble() - f) * share.coerceIn(0.0, 1.0)).plain(2)
    }

    /** The volume of a bar: the stand-in's model, between 0.5 and 1.5 times an even spread of a day's volume, set by contract and time. */
    private fun barVolume(instrument: Instrument, time: ZonedDateTime, barSeconds: Long): XBigNum {
        val perDay = when (instrument.secType) { "FUT" -> 1_500_000.0; "OPT" -> 5_000.0; "IND" -> 0.0; else -> 500_000.0 }
        val share = minOf(barSeconds, 23_400L) / 23_400.0
        val noise = java.util.Random("${instrument.symbol}${instrument.expiry}${time.toEpochSecond()}".hashCode().toLong()).nextDouble()
        return XBigNum((perDay * share * (0.5 + noise)).toLong().toInt())
    }

    private fun parseEnd(text: String): LocalDateTime? = runCatching {
        val t = text.trim().split(' ').filter { it.isNotEmpty() }
        when {
            t[0].contains('-') -> LocalDateTime.parse(t[0], DASH)
            else -> LocalDateTime.parse("${t[0]} ${t[1]}", INTRADAY)
        }
    }.getOrNull()

    /** Seconds of an IB bar size such as "1 min", "5 mins", "1 hour", "1 day" (also durations made alike). */
    private fun seconds(text: String): Long? {
        val parts = text.trim().split(' ').filter { it.isNotEmpty() }
        if (parts.size != 2) return null
        val n = parts[0].toLongOrNull() ?: return null
        val unit = when (parts[1].lowercase().removeSuffix("s")) {
            "sec" -> 1L
            "min" -> 60L
            "hour" -> 3_600L
            "day" -> 86_400L
            "week", "w" -> 7 * 86_400L
            "month" -> 30 * 86_400L
            "year" -> 365 * 86_400L
            else -> return null
        }
        return n * unit
    }

    private companion object {
        val DASH: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HH:mm:ss")
        val INTRADAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd HH:mm:ss")
        val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")
        /** The units of an IB duration ("N S|D|W|M|Y"). */
        const val MAX_BARS = 5_000
        val DURATION_UNITS = mapOf("S" to "secs", "D" to "day", "W" to "week", "M" to "month", "Y" to "year")
    }
}
