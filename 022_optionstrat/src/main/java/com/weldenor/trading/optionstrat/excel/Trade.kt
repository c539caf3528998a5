/*
 * Holds one serializable trade record: its parts, its dates and a set of numeric figures, each
 * written through XBigNumAsStringSerializer. The derived properties read only parts: legs and
 * stocks filter it by type, underlying checks that all legs share one underlying, and
 * maxProfitCalculated adds the best expiry payoff of the open legs to the realized result of the
 * closed legs.
 */
package com.weldenor.trading.optionstrat.excel

import com.weldenor.trading.common.XBigNumAsStringSerializer
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.bignum.XBigNum.Companion.ZERO
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class Trade(
        val name: String,
        val parts: List<TradePart> = mutableListOf(),
        @Serializable(XBigNumAsStringSerializer::class) val totalReturnPercent: XBigNum,
        @Serializable(XBigNumAsStringSerializer::class) val totalReturnUSD: XBigNum,
        val createdAtExcel: LocalDate,
        val expiration: LocalDate,
        @Serializable(XBigNumAsStringSerializer::class) val netDebitCredit: XBigNum,
        @Serializable(XBigNumAsStringSerializer::class) val chance: XBigNum,
        @Serializable(XBigNumAsStringSerializer::class) val maxLoss: XBigNum?,
        @Serializable(XBigNumAsStringSerializer::class) val maxProfit: XBigNum?,
        @Serializable(XBigNumAsStringSerializer::class) val high: XBigNum,
        @Serializable(XBigNumAsStringSerializer::class) val low: XBigNum,
        @Serializable(XBigNumAsStringSerializer::class) val delta: XBigNum,
        @Serializable(XBigNumAsStringSerializer::class) val theta: XBigNum,
        @Serializable(XBigNumAsStringSerializer::class) val gamma: XBigNum,
        @Serializable(XBigNumAsStringSerializer::class) val vega: XBigNum,
        @Serializable(XBigNumAsStringSerializer::class) val rho: XBigNum,
        @Serializable(XBigNumAsStringSerializer::class) val impliedVolatility: XBigNum,
        val link: String
) {
  /**
   * Reads the first leg's underlying, so a trade with no legs throws NoSuchElementException from
   * first(); mixed underlyings throw IllegalArgumentException with every leg's value followed by
   * the first one.
   */
  val underlying: String
    get() {
      val ul = legs.first().underlying
      if (!legs.all { it.underlying == ul }) {
        throw IllegalArgumentException(legs.map { it.underlying }.toString() + ", " + ul)
      }
      return ul
    }

  /**
   * Both lists are rebuilt from parts on every access and keep the order of parts.
   */
  val legs: List<Leg>
    get() = parts.filterIsInstance<Leg>()
  val stocks: List<Stock>
    get() = parts.filterIsInstance<Stock>()

  val maxProfitCalculated: XBigNum?
    get() {
      val nonClosedLegs = legs.filter { it.closePrice == null }
      val closedLegs = legs.filter { it.closePrice != null }

      // With open quantities +1 and -2 the sum is -1, so the calculation goes on.
      val contract = nonClosedLegs.sumOf { it.quantity }
      // no result when the open legs are net long (quantity sum > 0)
      if (contract > 0) return null

      // non-closed legs
      val strikes = nonClosedLegs.map { it.strike }.distinct()

      // Expiry payoff is checked only at the distinct open strikes, the points where a sum of
      // option payoffs can change slope. If every leg is closed, strikes is empty and the open
      // part counts as zero.
      val calculatedNonClosed =
          strikes.maxOfOrNull { strike ->
            // use the most profitable
            nonClosedLegs.fold(ZERO) { sum, leg -> sum + leg.getProfitAtExpiry(strike) }
          } ?: ZERO

      val calculatedClosed =
          closedLegs.fold(ZERO) { acc, leg ->
            val closePrice = leg.closePrice!!
            // For entry 2.00, close 1.50 and quantity -1, this gives (1.50 - 2.00) * -1 * 100 =
            // 50.
            val priceDiff = (closePrice - leg.entryPrice) * leg.quantity * 100
            acc + priceDiff
          }

      // The result is null only in the net long case above; otherwise it is the open part plus the
      // closed part.
      return calculatedNonClosed + calculatedClosed
    }
}
