/*
 * Groups orders, symbol summaries and trade confirms as three nullable lists, and toString prints
 * all three.
 */
package com.weldenor.trading.lot.ib.flex.tradeconfirmation.xml

class TradeConfirms(
  val orders: List<Order>?,
  val symbolSummaries: List<SymbolSummary>?,
  val tradeConfirms: List<TradeConfirm>?
) {
  override fun toString(): String =
    "TradeConfirms(orders=$orders, symbolSummaries=$symbolSummaries, tradeConfirms=$tradeConfirms)"
}
