package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.contract.Candle
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import kotlin.math.ln
import kotlin.math.sqrt
import kotlinx.datetime.LocalDate

/*
 * The Earnings Vola Edge checks of one earnings row, filled in on the FX thread once the pane has
 * fetched the row's option chain and candles.
 */

/** Trading days per year, to annualise the daily realised volatility. */
private const val TRADING_DAYS = 252.0

/**
 * Sets the row's metrics: IV30/RV30 (implied volatility at 30 days from [termSpline] over the
 * annualised close-to-close volatility of the last 30 daily [candles]), the term-structure slope
 * from the first expiration in [dtes] to 45 days, the average daily volume of the last 30 candles
 * and the expected move (the ATM [straddle] over the underlying [price]). A metric that cannot be
 * computed stays NaN.
 */
internal fun EarningsResult.applySetup(
    termSpline: (Int) -> Double,
    candles: List<Candle>,
    dtes: List<Int>,
    straddle: XBigNum,
    price: XBigNum,
) {
    // 31 candles give up to 30 close-to-close returns, which is the RV30 window.
    val last = candles.takeLast(31)
    // Missing or non-positive closes are dropped because ln of such a ratio is undefined. A
    // dropped close joins its neighbours into one return.
    val closes = last.mapNotNull { it.closeAsDouble }.filter { it > 0.0 }
    val returns = closes.zipWithNext { a, b -> ln(b / a) }
    // The sample standard deviation needs at least two returns. For example, a daily deviation of
    // 0.02 annualises to 0.02 × √252 ≈ 0.317.
    val rv30 = if (returns.size < 2) Double.NaN else {
        val mean = returns.average()
        sqrt(returns.sumOf { (it - mean) * (it - mean) } / (returns.size - 1)) * sqrt(TRADING_DAYS)
    }
    // A NaN rv30 makes the ratio NaN as well.
    iv30Rv30Property.value = termSpline(30) / rv30

    val firstDte = dtes.firstOrNull()
    // Slope per day from the first expiration to 45 days. A firstDte of 45 would divide by zero.
    // For example, IV 0.40 at 10 days and 0.30 at 45 gives (0.30 − 0.40) / 35 ≈ −0.0029.
    tsSlope045Property.value =
        if (firstDte == null || firstDte == 45) Double.NaN
        else (termSpline(45) - termSpline(firstDte)) / (45 - firstDte)

    // Only the last 30 of the 31 candles count. A candle without volume is skipped rather than
    // counted as zero.
    val volumes = last.takeLast(30).mapNotNull { it.volume?.toDouble() }
    avgVolumeProperty.value = if (volumes.isEmpty()) Double.NaN else volumes.average()

    // A zero price would divide by zero. For example, a straddle of 5 on a price of 100 gives
    // 0.05.
    expectedMoveProperty.value = if (price.toDouble() == 0.0) Double.NaN else straddle.toDouble() / price.toDouble()
}

/**
 * Sets the put calendar found for the row: the short leg expires near 30 days, the long leg near
 * 60 days, both at [strike].
 */
internal fun EarningsResult.applyCalendarLegs(
    stock: Stock,
    near30: Pair<LocalDate, Int>,
    strike: XBigNum,
    near60: Pair<LocalDate, Int>,
) {
    short = Option(stock, near30.first, strike, Right.PUT)
    long = Option(stock, near60.first, strike, Right.PUT)
}
