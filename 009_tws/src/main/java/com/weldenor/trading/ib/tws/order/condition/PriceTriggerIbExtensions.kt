/*
 * Converts PriceTrigger values to and from IB trigger method codes. The two mappings are exact
 * inverses over the listed codes. Codes 5 and 6 have no entry.
 */
package com.weldenor.trading.ib.tws.order.condition

import com.weldenor.trading.common.contract.PriceTrigger

// ─────────────────────────────────────────────────────────────────────────────
// PriceTrigger → Interactive Brokers trigger method code
// ─────────────────────────────────────────────────────────────────────────────
val PriceTrigger.ibCode: Int
    get() = when (this) {
        PriceTrigger.DEFAULT -> 0
        PriceTrigger.BID_AND_ASK -> 1
        PriceTrigger.LAST -> 2
        PriceTrigger.DOUBLE_LAST -> 3
        PriceTrigger.BID_ASK -> 4
        PriceTrigger.LAST_BID_ASK -> 7
        PriceTrigger.MIDPOINT -> 8
    }

/**
 * Example: fromIb(7) returns LAST_BID_ASK, whose ibCode is 7. Codes 5, 6 and every other unlisted
 * value throw IllegalStateException.
 */
fun PriceTrigger.Companion.fromIb(ibCode: Int): PriceTrigger = when (ibCode) {
    0 -> PriceTrigger.DEFAULT
    1 -> PriceTrigger.BID_AND_ASK
    2 -> PriceTrigger.LAST
    3 -> PriceTrigger.DOUBLE_LAST
    4 -> PriceTrigger.BID_ASK
    7 -> PriceTrigger.LAST_BID_ASK
    8 -> PriceTrigger.MIDPOINT
    else -> error("Unknown IB trigger method code: $ibCode")
}
