/*
 * Immutable row holding a symbol and asset key, four XBigNum values, a status and a list of
 * TitanAction.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

/**
 * account may be null; soll is computed from ap and ao on each access rather than stored, so
 * copy() keeps it consistent.
 */
data class TitanRow(
    val account: String?,
    val symbol: String,
    val assetKey: String,
    val tp: XBigNum,
    val to: XBigNum,
    val ap: XBigNum,
    val ao: XBigNum,
    val status: TitanStatus,
    val actions: List<TitanAction>,
) {
    // Soll (ap + ao)
    val soll: XBigNum
        get() = ap + ao
}
