package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.contract.BidAsk
import com.weldenor.trading.common.contract.Option

/** An option contract with its bid/ask quote. */
data class QuotedOption(val option: Option, val bidAsk: BidAsk) {
/**
 * Throws a NullPointerException when the quote has no mid, so read this only for quotes with both
 * sides.
 */
val mid: Double get() = bidAsk.mid!!.toDouble()
}
