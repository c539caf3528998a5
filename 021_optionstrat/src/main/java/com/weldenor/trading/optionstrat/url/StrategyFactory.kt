/*
 * Declares a matcher: counts default to zero and flags to false, so an implementation overrides
 * only its own; `detect` returns null to decline count-matched legs.
 */
package com.weldenor.trading.optionstrat.url

interface StrategyFactory {
    val longCallLegs: Int get() = 0
    val shortCallLegs: Int get() = 0
    val longPutLegs: Int get() = 0
    val shortPutLegs: Int get() = 0
    val longStock: Boolean get() = false
    val shortStock: Boolean get() = false
    val multipleExpirations: Boolean get() = false
    fun detect(longCalls: List<OsOptionLeg>, shortCalls: List<OsOptionLeg>, longPuts: List<OsOptionLeg>, shortPuts: List<OsOptionLeg>, longUnderlying: List<OsUnderlyingLeg>, shortUnderlying: List<OsUnderlyingLeg>): Strategy?
}
