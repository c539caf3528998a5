/*
 * Holds one lot whose qty is its only changeable field, while originalQty keeps a separate size
 * value fixed.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.common.bignum.XBigNum
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

@OptIn(ExperimentalTime::class)
internal class MutableLot(
    var qty: XBigNum,
    val price: XBigNum,
    val timestamp: Instant,
    val multiplier: XBigNum,
    val commission: XBigNum,
    val originalQty: XBigNum
)
