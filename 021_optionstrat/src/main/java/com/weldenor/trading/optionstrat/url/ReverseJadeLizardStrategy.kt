/*
 * Recognizes a reverse jade lizard from legs already split by side and type: one long put, one
 * short put and one short call, with strikes strictly rising in that order. detect returns null
 * when the strike order fails; otherwise it builds the strategy, which lists its legs put-first.
 */
package com.weldenor.trading.optionstrat.url

data class ReverseJadeLizardStrategy(
  val longPutLeg: OsOptionLeg,
  val shortPutLeg: OsOptionLeg,
  val shortCallLeg: OsOptionLeg,
) : Strategy() {
  override val legs: List<OsOptionLeg> get() = listOf(longPutLeg, shortPutLeg, shortCallLeg)
  override val urlPath: String = "reverse-jade-lizard"

  companion object : StrategyFactory {
    override val longPutLegs: Int get() = 1
    override val shortPutLegs: Int get() = 1
    override val shortCallLegs: Int get() = 1

    override fun detect(
      longCalls: List<OsOptionLeg>,
      shortCalls: List<OsOptionLeg>,
      longPuts: List<OsOptionLeg>,
      shortPuts: List<OsOptionLeg>,
      longUnderlying: List<OsUnderlyingLeg>,
      shortUnderlying: List<OsUnderlyingLeg>,
    ): Strategy? {
      // single() throws unless each list holds exactly one leg, so callers must pass lists
      // matching the declared counts.
      val longPutLeg = longPuts.single()
      val shortPutLeg = shortPuts.single()
      val shortCallLeg = shortCalls.single()

      // Long put should be below the short put by definition of the strategy
      if (longPutLeg.option.strike >= shortPutLeg.option.strike) {
        return null
      }

      // Short call must be above the short put
      if (shortPutLeg.option.strike >= shortCallLeg.option.strike) {
        return null
      }

      return ReverseJadeLizardStrategy(
        longPutLeg = longPutLeg,
        shortPutLeg = shortPutLeg,
        shortCallLeg = shortCallLeg,
      )
    }
  }
}
