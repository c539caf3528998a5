package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Candle
import com.weldenor.trading.common.toDouble

/**
 * The slope divides by 45 minus the first entry of dtes, so dtes must be non-empty and must not
 * start with 45.
 */
suspend fun updateSetupMetrics(
        er: EarningsResult,
        termSpline: (Int) -> Double,
        dailyCandlesLast3Month: List<Candle>,
        dtes: List<Int>,
        straddle: XBigNum,
        price: XBigNum
) {
    // Implied vol at 30 days relative to realized (Yang-Zhang) vol
    er.iv30Rv30Property.value = termSpline(30) / yangZhang(dailyCandlesLast3Month)
    // Term structure slope from the nearest expiry out to 45 days
    er.tsSlope045Property.value = (termSpline(45) - termSpline(dtes.first())) / (45 - dtes.first())
    // The last 30 candles that have a volume are averaged; with 20 such candles the
    // result is the mean of those 20.
    er.avgVolumeProperty.value = dailyCandlesLast3Month
            .filter { it.volume != null }
            .takeLast(30)
            .let { recent ->
                recent.asSequence()
                        .map { it.volume!! }
                        .fold(0.0, { acc, next -> acc + next.toDouble() }) / recent.size.coerceAtLeast(1)
            }
    // Straddle price as a percentage of the underlying price
    er.expectedMoveProperty.value = (straddle.toDouble() / price.toDouble()) * 100.0
}
