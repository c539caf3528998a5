/*
 * Turns option and price data into the volatility figures an earnings pane needs: a
 * piecewise-linear implied-volatility curve over days to expiry, a chosen set of expirations, and
 * a realized-volatility estimate from recent candles. The expiration filter works from the current
 * New York date. Every other function depends only on its arguments, and the functions share no
 * state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.today
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Candle
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Expects dtes sorted ascending, because both binarySearch and the end clamps depend on it. A
 * query outside the range gets the nearest end IV; values beyond the ends are not extrapolated.
 */
internal fun buildTermStructure(dtes: List<Int>, ivs: List<Double>): (Int) -> Double {
    require(dtes.isNotEmpty()) { "Keine (dte, iv)-Punkte vorhanden." }
    require(dtes.size == ivs.size) { "dtes.size != ivs.size" }

    if (dtes.size == 1) {
        val only = ivs.first()
        return { _ -> only }
    }
    return { qDte ->
        when {
            qDte <= dtes.first() -> ivs.first()
            qDte >= dtes.last() -> ivs.last()
            else -> {
                // binäre Suche nach dem Intervall
                val i = dtes.binarySearch(qDte)
                if (i >= 0) ivs[i]
                else {
                    // Example with dtes [10,30], ivs [0.4,0.2] and qDte 20: binarySearch returns
                    // -2, so ip is 1, and the result is 0.4 + 10*(-0.2)/20 = 0.3.
                    val ip = -i - 1 // Insertion Point: dtes[ip-1] < qDte < dtes[ip]
                    val i0 = ip - 1
                    val i1 = ip
                    val x0 = dtes[i0].toDouble()
                    val x1 = dtes[i1].toDouble()
                    val y0 = ivs[i0]
                    val y1 = ivs[i1]
                    // lineare Interpolation
                    y0 + (qDte - x0) * (y1 - y0) / (x1 - x0)
                }
            }
        }
    }
}

internal fun List<LocalDate>.filterDates(): List<LocalDate> {
    val datesSorted = this.sorted()

    val today = today(newYorkTimezone)
    val minCutOff = today.plus(45, DateTimeUnit.DAY)
    // The cut-off is the earliest expiration on or after today plus 45 days, so the kept range
    // always ends on a listed expiration. If no expiration is that far out, this throws.
    val cutOff = datesSorted.firstOrNull { date -> date >= minCutOff }
        ?: error("no expiration >= 45 days")

    // Today is excluded, while cutOff itself is kept because the range is inclusive.
    val dates = (today.plus(1, DateTimeUnit.DAY)..cutOff)

    val filteredDates = datesSorted.filter { it in dates }

    return filteredDates
}

@Suppress("unused")
private val Int.years: DatePeriod
    get() = DatePeriod(years = this)

@Suppress("unused")
private val Int.months: DatePeriod
    get() = DatePeriod(months = this)

@Suppress("unused")
private val Int.days: DatePeriod
    get() = DatePeriod(days = this)

private fun expectedMove(straddle: XBigNum, underlyingPrice: XBigNum): Double {
    // Return the expected move given a straddle price and underlying price
    val s = straddle.toDouble()
    val p = underlyingPrice.toDouble()
    return (s / p) * 100.2
}

/**
 * Yang–Zhang realized volatility (no drift), last [window] bars.
 * Returns annualized decimal (0.20 = 20%), scaled by [tradingPeriods].
 */
private fun List<Candle>.yangZhang(
    window: Int = 30,
    tradingPeriods: Int = 252
): Double {
    // One extra bar is needed because the first overnight return uses the previous bar's close.
    if (size < window + 1) return Double.NaN

    val slice = takeLast(window + 1)
    val n = window

    // open-to-close r and overnight u
    val r = (1..n).map { t -> ln(slice[t].close!!.toDouble() / slice[t].open!!.toDouble()) }
    val u = (1..n).map { t -> ln(slice[t].open!!.toDouble() / slice[t - 1].close!!.toDouble()) }

    // intraday rogers–satchell
    val rs = (1..n).map { t ->
        val o = slice[t].open!!.toDouble()
        val h = slice[t].high!!.toDouble()
        val l = slice[t].low!!.toDouble()
        val c = slice[t].close!!.toDouble()
        ln(h / o) * ln(h / c) + ln(l / o) * ln(l / c)
    }

    fun variance(values: List<Double>): Double {
        val mean = values.average()
        // Sample variance with an n-1 divisor, so a window of 1 gives a zero divisor here and in
        // k.
        return values.sumOf { (it - mean) * (it - mean) } / (values.size - 1)
    }

    val sigmaR2 = variance(r)
    val sigmaU2 = variance(u)
    val sigmaRS2 = rs.average()

    // For n=30, k = 0.34/(1.34+31/29) ≈ 0.141.
    val k = 0.34 / (1.34 + (n + 1.0) / (n - 1.0))
    val sigmaYZ2 = sigmaU2 + k * sigmaR2 + (1 - k) * sigmaRS2

    // Annualizes the per-bar figure, for example by sqrt(252) ≈ 15.87.
    return sqrt(sigmaYZ2) * sqrt(tradingPeriods.toDouble())
}
