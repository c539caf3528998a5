package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

/**
 * The outcome of sizing an entry: either a sized order or the reason no quantity could be set.
 */
sealed interface SmartEntryCalcResult {
    /**
     * A sized entry; every field is set.
     */
    data class Ok(
        val quantity: XBigNum,
        val positionValue: XBigNum,
        val effectiveRisk: XBigNum,
        val stopDistancePercent: XBigNum
    ) : SmartEntryCalcResult

    /** The desired stop is on the wrong side of the entry. */
    data object StopOnWrongSide : SmartEntryCalcResult

    /** The risk is too small to size a quantity. */
    data object RiskTooSmall : SmartEntryCalcResult
}
