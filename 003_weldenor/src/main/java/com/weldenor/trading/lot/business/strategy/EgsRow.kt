package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

/** Eine Zeile der "aktuelle Positionen"-Tabelle. */
data class EgsRow(
    val account: String?,
    val symbol: String,
    val assetKey: String,
    val tp: XBigNum,
    val to: XBigNum,
    val ap: XBigNum,
    val ao: XBigNum,
    val status: EgsRowStatus,
    val actions: List<EgsAction>,
) {
    /** Live-Soll = `ap` + `ao`. */
    val soll: XBigNum get() = ap + ao
}
