/*
 * Turns TWS historical bars into Candle objects, either as a finished list for a time range or as
 * a running flow that keeps updating. Both paths first resolve the contract details through the
 * catalog. From those details they derive a price divisor from the price magnifier and a session
 * anchor from the trading hours. They then ask a MARKET_DATA connection for bars and map each Bar
 * with toCandle. get splits the range into windows sized by MAX_SPAN, walks backwards from the end
 * and retries on pacing violations, while flow opens a single subscription. Only sizes listed in
 * SIZES are served.
 */
package com.weldenor.trading.ib.tws.price

import io.github.oshai.kotlinlogging.KotlinLogging
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Candle
import com.weldenor.trading.common.contract.CandleBasis
import com.weldenor.trading.common.contract.CandleRequest
import com.weldenor.trading.common.contract.CandleSize
import com.weldenor.trading.common.contract.CandleSizeNotSupportedException
import com.weldenor.trading.common.contract.CandleSupport
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.ib.tws.api.TwsMissingApiDataSubscriptionError
import com.weldenor.trading.ib.tws.api.TwsMissingLiveDataSubscriptionError
import com.weldenor.trading.ib.tws.api.TwsNotHistoricalMarketDataError
import com.weldenor.trading.ib.tws.api.TwsPacingViolationError
import com.weldenor.trading.ib.tws.api.response.ContractDetailsResponse
import com.weldenor.trading.ib.tws.api.type.Bar
import com.weldenor.trading.ib.tws.api.type.BarSize
import com.weldenor.trading.ib.tws.api.type.TimePeriod
import com.weldenor.trading.ib.tws.api.type.WhatToShow
import com.weldenor.trading.ib.tws.contract.ib.TwsContractCatalog
import com.weldenor.trading.ib.tws.contract.ib.TwsPurpose

import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * File-level logger for this file; TwsCandles logs its pacing retries with it.
 */
private val logger = KotlinLogging.logger {}

/**
 * Kerzen über TWS, historisch abgefragt oder als laufender Strom.
 * Tages-, Wochen- und Monatskerzen beginnen mit der Session, die zum TWS-Datumslabel gehört.
 */
class TwsCandles(private val catalog: TwsContractCatalog) {

    /**
     * Indices are offered only on TRADES. When the requested basis is outside the offered set, the
     * answer is built without asking TWS, so earliest stays null.
     */
    suspend fun support(contract: Contract, basis: CandleBasis): CandleSupport {
        val bases = if (contract is Index) setOf(CandleBasis.TRADES) else CandleBasis.entries.toSet()
        if (basis !in bases) return CandleSupport(sizes = SIZES.keys, bases = bases, maxSpan = MAX_SPAN, earliest = null)
        // frühester Zeitpunkt mit Daten; schlägt die Abfrage fehl, bleibt er offen
        val earliest = runCatching {
            val whatToShow = basis.whatToShow
            catalog.getEarliestHistoricalInstant(contract, whatToShow, true)
        }.getOrNull()
        return CandleSupport(sizes = SIZES.keys, bases = bases, maxSpan = MAX_SPAN, earliest = earliest)
    }

    /**
     * Size and index/basis checks run before any TWS call. An unsupported request throws
     * CandleSizeNotSupportedException carrying the support that support() reports.
     */
    suspend fun get(request: CandleRequest): List<Candle> {
        val barSize = SIZES[request.size] ?: throw notSupported(request)
        if (request.contract is Index && request.basis != CandleBasis.TRADES) throw notSupported(request)
        val ibContract = catalog.fetchContractDetails(request.contract)
        // ein Preis-Magnifier > 1 teilt die OHLC-Kurse, das Volumen bleibt unberührt
        val magnifier = ibContract.priceMagnifier?.takeIf { it > 1 }?.toXBigNum()
        val anchor = sessionAnchor(ibContract, request.rthOnly)

        // in Fenster stückeln (Höchstspanne je Kerzengröße), vom Ende rückwärts; doppelte Kerzen per Startzeit zusammengeführt
        val span = chunkSpan(request.size)
        val bars = LinkedHashMap<Instant, Candle>()
        // Example: for M1 (window 1 day) with from Monday 00:00 and to Wednesday 12:00, the
        // windows are Tue 12:00–Wed 12:00, Mon 12:00–Tue 12:00 and Mon 00:00–Mon 12:00, because
        // maxOf clips the last one at from. If to is not after from, TWS is never asked and the
        // result is empty.
        var chunkEnd = request.to
        while (chunkEnd > request.from) {
            val chunkStart = maxOf(request.from, chunkEnd - span)
            // Each window takes a connection from the provider for just that request. withPacing
            // retries pacing violations and also converts missing-subscription errors.
            val fetched = catalog.connectionProvider.withConnection(TwsPurpose.MARKET_DATA) { con ->
                withPacing {
                    try {
                        con.getHistoricalBars(
                            ibContract, endDateTime = chunkEnd, barSize = barSize,
                            duration = twsDuration(chunkStart, chunkEnd, request.size),
                            useRegularTradingHours = request.rthOnly, whatToShow = request.basis.whatToShow,
                        ).bars
                    } catch (_: TwsNotHistoricalMarketDataError) {
                        // keine Daten für diesen Abschnitt: Lücke statt Fehler
                        emptyList()
                    }
                }
            }
            // The duration sent to TWS can cover more than the window, so bars outside the
            // half-open range from..to are dropped. A bar with a start that is already present
            // overwrites the earlier one.
            fetched.map { it.toCandle(request.contract, request.size, request.basis, magnifier, anchor) }
                .filter { it.start >= request.from && it.start < request.to }
                .forEach { bars[it.start] = it }
            chunkEnd = chunkStart
        }
        // Insertion order follows the backward walk, so the values are sorted to return candles in
        // ascending start order.
        return bars.values.sortedBy { it.start }
    }

    /**
     * The flow is cold: nothing is fetched until it is collected, and the checks below throw on
     * collection. Each update from TWS is mapped and emitted, so the same candle start can appear
     * several times as the bar changes.
     */
    fun flow(contract: Contract, size: CandleSize, from: Instant, rthOnly: Boolean, basis: CandleBasis): Flow<Candle> = flow {
        val barSize = SIZES[size] ?: throw CandleSizeNotSupportedException(contract, size, basis, support(contract, basis))
        // The lead time from from until now is limited to 365 days; require throws
        // IllegalArgumentException beyond that.
        require(now() - from <= 365.days) { "Vorlauf für candleFlow höchstens ein Jahr" }
        val ibContract = catalog.fetchContractDetails(contract)
        val magnifier = ibContract.priceMagnifier?.takeIf { it > 1 }?.toXBigNum()
        val anchor = sessionAnchor(ibContract, rthOnly)
        // Unlike get, there is no pacing retry here; only the missing-subscription errors are
        // converted.
        catalog.connectionProvider.withConnection(TwsPurpose.MARKET_DATA) { con ->
            translating {
                // The history span is computed from from to the current time with the same rule
                // that get uses.
                val rows = con.subscribeHistoricalBars(
                    ibContract, null, null, barSize, twsDuration(from, now(), size),
                    rthOnly, basis.whatToShow, 1, true, null,
                )
                rows.collect { update ->
                    val candle = update.bar.toCandle(contract, size, basis, magnifier, anchor)
                    // The day-based duration can reach back before from, so candles starting
                    // earlier are suppressed.
                    if (candle.start >= from) emit(candle)
                }
            }
        }
    }

    /** Ausnahme für eine nicht unterstützte Anfrage, samt der tatsächlichen Unterstützung */
    private suspend fun notSupported(request: CandleRequest): CandleSizeNotSupportedException {
        val support = support(request.contract, request.basis)
        return CandleSizeNotSupportedException(request.contract, request.size, request.basis, support)
    }

    // ── Mapping-Helfer

    /**
     * TWS-Zeitraum für [from] bis [to]: bei Intraday-Größen bis zu einem Tag in Sekunden (mindestens 60),
     * sonst in ganzen Tagen plus einem.
     */
    private fun twsDuration(from: Instant, to: Instant, size: CandleSize): TimePeriod {
        // Example: a 6-hour M5 window gives 21600 seconds, and a 30-second span is raised to 60
        // seconds. A 7-day M5 window is sent as 8 days, and a 365-day D1 window as 366 days.
        val span = to - from
        return if (size.isIntraday() && span <= 1.days) TimePeriod.seconds(span.inWholeSeconds.toInt().coerceAtLeast(60))
        else TimePeriod.days((span.inWholeDays + 1).toInt())
    }

    /** Fensterlänge einer Einzelabfrage je Kerzengröße */
    private fun chunkSpan(size: CandleSize): Duration = MAX_SPAN.getValue(size)

    /**
     * TWS-Pacing: bei einem Pacing-Verstoß bis zu [PACING_RETRIES]-mal nach [PACING_DELAY] erneut versuchen,
     * danach wird der Fehler weitergereicht.
     */
    private suspend fun <T> withPacing(block: suspend () -> T): T {
        var attempt = 0
        while (true) {
            try {
                // translating runs inside the retry loop, so the converted subscription errors
                // pass straight out instead of being retried.
                return translating(block)
            } catch (e: TwsPacingViolationError) {
                // attempt counts failures. With PACING_RETRIES 3 the block runs at most four
                // times, with three waits of 15 seconds, so a persistent violation costs 45
                // seconds before the error propagates.
                if (++attempt > PACING_RETRIES) {
                    throw e
                }
                logger.info { "TWS-Pacing (Versuch $attempt/$PACING_RETRIES) — warte $PACING_DELAY" }
                delay(PACING_DELAY)
            }
        }
    }

    /** Fehlende Markt- oder API-Datenabos werden zu [MarketDataNotAvailableException]. */
    private suspend fun <T> translating(block: suspend () -> T): T {
        // Any other exception passes through unchanged.
        return try {
            block()
        } catch (e: TwsMissingLiveDataSubscriptionError) {
            // 10167 und 10168: verzögerte Daten sind nicht freigeschaltet
            val reason = when (e.errorCode) {
                10167, 10168 -> MarketDataNotAvailableException.Reason.DELAYED_NOT_ENABLED
                else -> MarketDataNotAvailableException.Reason.NO_SUBSCRIPTION
            }
            // The TWS message is kept when present, and the original error is attached as cause.
            throw MarketDataNotAvailableException(e.message ?: "Kein Marktdatenabo", reason, cause = e)
        } catch (e: TwsMissingApiDataSubscriptionError) {
            throw MarketDataNotAvailableException(
                e.message ?: "Kein API-Datenabo",
                MarketDataNotAvailableException.Reason.NO_SUBSCRIPTION, cause = e,
            )
        }
    }

    /**
     * Session-Anker aus dem letzten Handelsintervall (RTH bei rthOnly, sonst alle Sessions).
     * dayOffset ist -1, wenn die Session vor Mitternacht beginnt und am Folgetag endet.
     * Ohne Handelszeiten gilt 9:30 New York.
     */
    private fun sessionAnchor(details: ContractDetailsResponse, rthOnly: Boolean): SessionAnchor {
        // With rthOnly the liquid hours are preferred, falling back to the trading hours when
        // liquidTimes is null.
        val hours = (if (rthOnly) details.liquidTimes else null) ?: details.tradingTimes
        // Only the last listed interval is used. lastOrNull also sends an empty interval list to
        // the default anchor.
        val last = hours?.openingHours?.lastOrNull()
            ?: return SessionAnchor(time = LocalTime(9, 30), dayOffset = 0, zone = newYorkTimezone)
        val zone = hours.timezone
        val open = last.first.toLocalDateTime(zone)
        val close = last.second.toLocalDateTime(zone)
        // Example: an interval opening Sunday 18:00 and closing Monday 17:00 in its zone gives
        // time 18:00 with dayOffset -1. The candle labelled Monday therefore starts Sunday 18:00.
        return SessionAnchor(open.time, dayOffset = if (open.date < close.date) -1 else 0, zone)
    }

    private fun Bar.toCandle(contract: Contract, size: CandleSize, basis: CandleBasis, magnifier: XBigNum?, anchor: SessionAnchor): Candle {
        val start: Instant
        val end: Instant
        // Intraday bars take their start from getTimestamp in New York time and end exactly one
        // candle duration later.
        if (size.isIntraday()) {
            start = getTimestamp(newYorkTimezone)
            end = start + size.duration
        } else {
            // Datumslabel des TWS = Handelstag; Beginn und Ende über den Session-Anker
            val date = asDate
            start = anchor.startOf(date)
            // A weekly bar ends at the anchor on the label plus seven days, and a monthly bar at
            // the label plus one calendar month. D1 and every other size end at the label plus one
            // day.
            val dateEnd = when (size) {
                CandleSize.W1 -> date.plus(DatePeriod(days = 7))
                CandleSize.MO1 -> date.plus(DatePeriod(months = 1))
                else -> date.plus(DatePeriod(days = 1))
            }
            // The end uses the same anchor as the next label's start, so consecutive candles meet
            // without a gap. Each instant is resolved in the zone for its own date, which keeps
            // daylight-saving changes correct.
            end = anchor.startOf(dateEnd)
        }

        // TWS liefert Aktienvolumen in Lots zu 100 Stück; umgerechnet auf Stück
        val vol = if (basis != CandleBasis.TRADES || contract is Index) null
        else if (contract is Stock) volume?.times(100.toXBigNum()) else volume

        // Example: with magnifier 100 a price of 12345 becomes 123.45; null prices and the
        // no-magnifier case pass through unchanged.
        fun XBigNum?.norm() =
            if (this != null && magnifier != null) this / magnifier else this

        // complete reflects the clock at the moment the bar is mapped, not when the candle is
        // later read.
        return Candle(
            contract = contract, size = size.duration, start = start, end = end,
            open = open.norm(), high = high.norm(), low = low.norm(),
            close = close.norm(), volume = vol,
            // abgeschlossen, sobald das Ende erreicht ist
            complete = end <= now(),
        )
    }

    /**
     * The when is exhaustive over CandleBasis, so adding a basis does not compile until it is
     * mapped here.
     */
    private val CandleBasis.whatToShow: WhatToShow
        get() = when (this) {
            CandleBasis.TRADES -> WhatToShow.TRADES
            CandleBasis.MIDPOINT -> WhatToShow.MIDPOINT
            CandleBasis.BID -> WhatToShow.BID
            CandleBasis.ASK -> WhatToShow.ASK
        }

    /** Session-Anker: Startzeit der Session, Tagesversatz zum Datumslabel und Zeitzone */
    private data class SessionAnchor(val time: LocalTime, val dayOffset: Int, val zone: TimeZone) {
        /** Beginn der Session zum TWS-Datumslabel [date] */
        fun startOf(date: LocalDate): Instant = date.plus(DatePeriod(days = dayOffset)).atTime(time).toInstant(zone)
    }

    /**
     * The keys of SIZES are also the sizes that support reports. MAX_SPAN has to hold every key of
     * SIZES, because chunkSpan reads it with getValue.
     */
    companion object {
        /** Kerzengrößen, die TWS direkt als Bar-Size bedient */
        private val SIZES: Map<CandleSize, BarSize> = mapOf(
            CandleSize.S5 to BarSize._5_secs,
            CandleSize.S15 to BarSize._15_secs,
            CandleSize.S30 to BarSize._30_secs,
            CandleSize.M1 to BarSize._1_min,
            CandleSize.M2 to BarSize._2_mins,
            CandleSize.M3 to BarSize._3_mins,
            CandleSize.M5 to BarSize._5_mins,
            CandleSize.M10 to BarSize._10_mins,
            CandleSize.M15 to BarSize._15_mins,
            CandleSize.M30 to BarSize._30_mins,
            CandleSize.H1 to BarSize._1_hour,
            CandleSize.H2 to BarSize._2_hours,
            CandleSize.H4 to BarSize._4_hours,
            CandleSize.D1 to BarSize._1_day,
            CandleSize.W1 to BarSize._1_week,
            CandleSize.MO1 to BarSize._1_month,
        )

        /** Höchstspanne einer Einzelabfrage je Kerzengröße */
        private val MAX_SPAN: Map<CandleSize, Duration> = mapOf(
            CandleSize.S5 to 1.days,
            CandleSize.S15 to 1.days,
            CandleSize.S30 to 1.days,
            CandleSize.M1 to 1.days,
            CandleSize.M2 to 2.days,
            CandleSize.M3 to 3.days,
            CandleSize.M5 to 7.days,
            CandleSize.M10 to 14.days,
            CandleSize.M15 to 14.days,
            CandleSize.M30 to 30.days,
            CandleSize.H1 to 30.days,
            CandleSize.H2 to 60.days,
            CandleSize.H4 to 120.days,
            CandleSize.D1 to 365.days,
            CandleSize.W1 to 1825.days,
            CandleSize.MO1 to 3650.days,
        )

        /** Wiederholungen und Wartezeit bei TWS-Pacing-Verstößen */
        private const val PACING_RETRIES = 3
        private val PACING_DELAY = 15.seconds
    }
}
