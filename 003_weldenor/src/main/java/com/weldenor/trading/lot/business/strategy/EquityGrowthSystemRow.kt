/*
 * Holds one strategy row: its asset, status, amounts and the actions listed for it.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum

data class EquityGrowthSystemRow(
    val account: String?,
    val symbol: String,
    val assetKey: String,
    val tp: XBigNum,
    val to: XBigNum,
    val ap: XBigNum,
    val ao: XBigNum,
    val status: TitanStatus,
    val actions: List<EquityGrowthSystemAction>,
) {
    /**
     * Recomputed on each access as ap plus ao.
     */
    val soll: XBigNum
        get() = ap + ao
}
