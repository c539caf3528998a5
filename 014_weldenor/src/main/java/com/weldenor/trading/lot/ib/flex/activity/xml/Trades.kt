/*
 * Bundles asset summaries, orders, symbol summaries, trades and lots as five non-null lists.
 */
package com.weldenor.trading.lot.ib.flex.activity.xml

data class Trades(
    val assetSummaries: List<AssetSummary>,

    val orders: List<Order>,

    val symbolSummaries: List<SymbolSummary>,

    val trades: List<Trade>,

    val lots: List<Lot>,
)
