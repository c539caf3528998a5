/*
 * Holds one serializable position line, keyed by a symbol string, with basis and close written as
 * doubles through XBigNumAsDoubleSerializer.
 */
package com.weldenor.trading.optionstrat.http

import com.weldenor.trading.common.XBigNumAsDoubleSerializer
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.optionstrat.url.optionStratSymbol
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class Item(
  val symbol: String,
  @Serializable(with = XBigNumAsDoubleSerializer::class)
  val basis: XBigNum,
  @Serializable(with = XBigNumAsDoubleSerializer::class)
  val close: XBigNum?,
  val quantity: Int,
  val enabled: Boolean,
  val revision: Int,
) {
  companion object {
    /**
     * Exposes the same symbol formatting the secondary constructor uses, so callers can get a
     * matching symbol without building an Item.
     */
    fun getSymbol(
      underlying: String,
      expiry: LocalDate,
      right: Right,
      strike: XBigNum
    ): String = optionStratSymbol(underlying, expiry, right, strike)
  }
  /**
   * Builds the symbol from the contract fields first, then passes the other values through
   * unchanged; close may stay null.
   */
  constructor(
    underlying: String,
    expiry: LocalDate,
    right: Right,
    strike: XBigNum,
    basis: XBigNum,
    close: XBigNum?,
    quantity: Int,
    enabled: Boolean,
    revision: Int
  ) : this(
    getSymbol(underlying, expiry, right, strike),
    basis, close, quantity, enabled, revision
  )
}
