/*
 * Holds nullable exact, minimum and maximum commission amounts plus a currency.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.bignum.XBigNum

data class Commission(
    val exact: XBigNum?,
    val min: XBigNum?,
    val max: XBigNum?,
    val currency: String?,
)
