/*
 * Recognizes a short call butterfly: one long call with its strike strictly between two short
 * calls. detect sorts the shorts by strike, checks order, size ratio and wing widths, and returns
 * null on any mismatch.
 */
package com.weldenor.trading.optionstrat.url

data class ShortCallButterflyStrategy(
  val lowerShortLeg: OsOptionLeg,
  val longLeg: OsOptionLeg,
  val upperShortLeg: OsOptionLeg,
) : Strategy() {
  override val legs: List<OsOptionLeg> get() = listOf(lowerShortLeg, longLeg, upperShortLeg)
  override val urlPath: String = "short-call-butterfly"

  companion object : StrategyFactory {
    override val longCallLegs: Int get() = 1
    override val shortCallLegs: Int get() = 2

    override fun detect(
      longCalls: List<OsOptionLeg>,
      shortCalls: List<OsOptionLeg>,
      longPuts: List<OsOptionLeg>,
      shortPuts: List<OsOptionLeg>,
      longUnderlying: List<OsUnderlyingLeg>,
      shortUnderlying: List<OsUnderlyingLeg>,
    ): Strategy? {
      // Sorting lets the short calls arrive in any order; indexing needs at least two.
      val sortedShortCalls = shortCalls.sortedBy { it.option.strike }
      val lowerShortLeg = sortedShortCalls[0]
      val upperShortLeg = sortedShortCalls[1]
      val longLeg = longCalls.single()

      if (longLeg.option.strike <= lowerShortLeg.option.strike) return null
      if (longLeg.option.strike >= upperShortLeg.option.strike) return null
      // For example, a lower short of size -1 or 1 requires a long of size 2.
      if (longLeg.size != lowerShortLeg.size.abs() * 2) return null
      if (lowerShortLeg.size != upperShortLeg.size) return null

      // The upper wing may not be wider than the lower wing
      val lowerWidth = (longLeg.option.strike - lowerShortLeg.option.strike)
      val upperWidth = (upperShortLeg.option.strike - longLeg.option.strike)
      // Strikes 100/110/115 give widths 10 and 5 and pass; strikes 100/105/115 give 5 and 10 and
      // return null.
      if (upperWidth > lowerWidth) return null

      return ShortCallButterflyStrategy(
        lowerShortLeg = lowerShortLeg,
        longLeg = longLeg,
        upperShortLeg = upperShortLeg,
      )
    }
  }
}
