/*
 * Sealed set of order kinds, each variant carrying only the prices it needs.
 */
package com.weldenor.trading.common.contract

import com.weldenor.trading.common.bignum.XBigNum

sealed class OrderType {
    data object Market: OrderType()
    data class Limit(val limitPrice: XBigNum): OrderType()
    data class Stop(val stopPrice: XBigNum): OrderType()
    data class StopLimit(val stopPrice: XBigNum, val limitPrice: XBigNum): OrderType()
    /**
     * Open for subclassing, so kinds beyond the four built-in ones can be added.
     */
    abstract class Custom: OrderType()

    companion object
}
