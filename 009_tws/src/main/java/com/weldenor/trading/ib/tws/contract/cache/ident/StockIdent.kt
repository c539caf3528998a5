/*
 * Identifies a stock by ticker symbol and currency, serializes under the name "StockIdent", and
 * rebuilds the Stock domain object from these two fields.
 */
package com.weldenor.trading.ib.tws.contract.cache.ident

import com.weldenor.trading.common.contract.Stock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Der Identifizierer eines [Stock].
 */
@Serializable
@SerialName("StockIdent")
data class StockIdent(
  val tickerSymbol: String,
  override val currency: String) : UnderlyingIdent() {

  override fun createDomainObject(): Stock = Stock(tickerSymbol, currency)
}
