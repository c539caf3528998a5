// Stands in for TWS's market data: reqMktData as snapshot and as stream (bid, ask, last and close at the
// stand-in's current price, for options also the model's greeks, then tickSnapshotEnd for a snapshot), cancelMktData, and reqHistoricalData (bars
// of the size and over the duration asked, at the current price, up to the end time asked), with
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
        if (contract.secType == "BAG") {
            return listOf(StandInMessages.error(requestId, 321, "Error validating request.-'bc' : cause - combo market data is not served by this TWS stand-in"))
        }
        if (f.bool()) repeat(3) { f.str() } // delta neutral contract
        f.str() // generic ticks
        val snapshot = f.bool()
        val instrument = contract.find(book).singleOrNull()
            ?: return listOf(StandInMessages.error(requestId, 200, "No security definition has been found for the request"))
        if (!snapshot) StandInSessions.of(state).marketData[requestId] = instrument.conId
        return buildList {
            // as TWS: the request's parameters (tick size, permissions for snapshots) and the data type first
            add(TickReqParamsResponse(requestId, "0.01".toXBigNum(), "SMART", 3))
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
                add(TickPriceResponse(6, requestId, TickType.BID, price, size, attribs))
                add(TickPriceResponse(6, requestId, TickType.ASK, price, size, attribs))
                add(TickPriceResponse(6, requestId, TickType.LAST, price, size, attribs))
                add(TickSizeResponse(6, requestId, TickType.BID_SIZE, size))
                add(TickSizeResponse(6, requestId, TickType.ASK_SIZE, size))
                add(TickSizeResponse(6, requestId, TickType.LAST_SIZE, size))
                add(TickSizeResponse(6, requestId, TickType.VOLUME, volume(instrument)))
            }
            if (close != null) add(TickPriceResponse(6, requestId, TickType.CLOSE, close, XBigNum.ZERO, attribs))
            if (price != null && instrument.underlying != null) add(greeks(requestId, instrument, price))
        }
    }

    /** The model's option computation: the stand-in's volatility and the project's Black-Scholes greeks. */
    private fun greeks(requestId: Int, option: Instrument, price: XBigNum): TickOptionComputationResponse {
        val underlyingPrice = book.price(option.underlying!!)!!
        val u = underlyingPrice.toString().toDouble()
        val k = option.strike.toString().toDouble()
        val years = book.yearsToExpiry(option)
        val vola = StandInState.VOLATILITY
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
        book.executions.filter { it.order.instrument == instrument }.fold(XBigNum.ZERO) { acc, e -> acc + e.shares }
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
        val count = (durationSeconds / barSeconds).coerceIn(1, 2000)
        val daily = barSeconds >= 86_400
        val bars = (count - 1 downTo 0).map { i ->
            val time = end.minusSeconds((i + 1) * barSeconds)
            HistoricalDataResponse.Bar(
                timestamp = if (daily) time.format(DAY) else time.format(INTRADAY) + " UTC",
                open = price, high = price, low = price, close = price, volume = XBigNum.ZERO, wap = price,
                hasGaps = null, count = 0,
            )
        }
        return listOf(HistoricalDataResponse(null, requestId, start.format(DASH), end.format(DASH), bars))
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
        val DURATION_UNITS = mapOf("S" to "secs", "D" to "day", "W" to "week", "M" to "month", "Y" to "year")
    }
}
