/*
 * Joins TradesPart values into one status text, one line per part; trade lines go through the
 * openingStock.status.tradeLine format, and a trade without info gets an empty last field.
 */
package com.weldenor.trading.lot.app.view.strategy

internal fun List<TradesPart>.renderTrades(): String = joinToString(
    separator = "\n",
) { part ->
    when (part) {
        is TradesPart.TradeLine -> strategyFormat(
            "openingStock.status.tradeLine",
            part.shares.toString(),
            part.ticker,
            part.price,
            part.marketValue,
            part.netFlow,
            part.status,
            part.info?.renderOpeningStockTradeInfo().orEmpty(),
        )
        is TradesPart.Plain -> part.text
        TradesPart.NoUwToken -> strategyString("openingStock.status.noUwToken")
    }
}
