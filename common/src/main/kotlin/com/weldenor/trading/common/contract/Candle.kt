package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toDouble
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

/** Size of a candle (bar); months and weeks count with their nominal length. */
enum class CandleSize(val duration: Duration) {
    /**
     * With S5 as the smallest size, one hour holds 720 candles of it.
     */
    S5(5.seconds), S15(15.seconds), S30(30.seconds),
    M1(1.minutes), M2(2.minutes), M3(3.minutes), M5(5.minutes), M10(10.minutes), M15(15.minutes), M30(30.minutes),
    H1(1.hours), H2(2.hours), H4(4.hours),
    /**
     * W1 is a fixed 7 days and MO1 a fixed 30 days, so month candles do not follow calendar
     * months. D1 and longer are not intraday.
     */
    D1(1.days), W1(7.days), MO1(30.days);

    /** Shorter than a day: such candles start at their own time, longer ones at a session start. */
    fun isIntraday(): Boolean = duration < 1.days
}

/** Which prices a candle is built from. */
enum class CandleBasis { TRADES, MIDPOINT, BID, ASK }

/** One candle (bar) of [contract] from [start] (inclusive) to [end] (exclusive); [complete] once [end] has passed. */
data class Candle(
    val contract: Contract,
    val size: Duration,
    val start: Instant,
    val end: Instant,
    val open: XBigNum?,
    val high: XBigNum?,
    val low: XBigNum?,
    val close: XBigNum?,
    val volume: XBigNum? = null,
    val complete: Boolean = end <= now(),
) {
    /**
     * These are Double views for code that computes in floating point. Each is null where the
     * candle has no such price. A Double keeps about 15 to 17 significant digits, so longer values
     * are rounded.
     */
    val openAsDouble: Double? get() = open?.toDouble()
    val highAsDouble: Double? get() = high?.toDouble()
    val lowAsDouble: Double? get() = low?.toDouble()
    val closeAsDouble: Double? get() = close?.toDouble()
}

/** Candles of [contract] of [size] starting in [from] until [to]; [rthOnly] limits them to regular trading hours. */
data class CandleRequest(
    val contract: Contract,
    val size: CandleSize,
    val from: Instant,
    val to: Instant = now(),
    val rthOnly: Boolean = true,
    val basis: CandleBasis = CandleBasis.TRADES,
)

/** What a source offers for candles of a contract: sizes, bases, longest span of one request and earliest data. */
data class CandleSupport(
    val sizes: Set<CandleSize>,
    val bases: Set<CandleBasis>,
    val maxSpan: Map<CandleSize, Duration>,
    val earliest: Instant?,
)

/** Candles of [size] and [basis] are not available for [contract]; [support] tells what is. */
class CandleSizeNotSupportedException(
    val contract: Contract,
    val size: CandleSize,
    val basis: CandleBasis,
    val support: CandleSupport,
) : RuntimeException("Candles of $size ($basis) are not supported for ${contract.symbol}; supported: ${support.sizes} ${support.bases}")
