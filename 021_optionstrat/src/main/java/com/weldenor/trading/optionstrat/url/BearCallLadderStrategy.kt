/*
 * Recognizes and models a bear call ladder: the companion's detect turns one short call and two
 * long calls into the strategy when their strikes fit, else returns null.
 */
package com.weldenor.trading.optionstrat.url

data class BearCallLadderStrategy(
  val shortCallLeg: OsOptionLeg,
  val lowerLongCallLeg: OsOptionLeg,
  val upperLongCallLeg: OsOptionLeg
) : Strategy() {
  override val urlPath = "bear-call-ladder"
  override val legs: List<OsOptionLeg> get() = listOf(shortCallLeg, lowerLongCallLeg, upperLongCallLeg)

  companion object : StrategyFactory {
    override val longCallLegs = 2
    override val shortCallLegs = 1

    override fun detect(
      longCalls: List<OsOptionLeg>,
      shortCalls: List<OsOptionLeg>,
      longPuts: List<OsOptionLeg>,
      shortPuts: List<OsOptionLeg>,
      longUnderlying: List<OsUnderlyingLeg>,
      shortUnderlying: List<OsUnderlyingLeg>
    ): Strategy? {
      // single() throws unless exactly one short call is given, and indexing below needs at least
      // two long calls.
      val shortCallLeg = shortCalls.single()
      // Sorting by strike makes index 0 the lower long call; e.g. strikes 110, 105 become 105,
      // 110.
      val longCallLegs = longCalls.sortedBy { it.option.strike }
      val lowerLongCallLeg = longCallLegs[0]
      val higherLongCallLeg = longCallLegs[1]
      // Strikes must strictly increase: short call, then lower long call, then upper long call
      if( shortCallLeg.option.strike >= lowerLongCallLeg.option.strike ) return null
      if( lowerLongCallLeg.option.strike >= higherLongCallLeg.option.strike ) return null
      return BearCallLadderStrategy(shortCallLeg, lowerLongCallLeg, higherLongCallLeg)
    }
  }

}
