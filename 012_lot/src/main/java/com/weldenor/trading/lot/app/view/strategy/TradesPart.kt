package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.OpeningStockTradeInfo

/** One piece of the StrategyView trades line — plain text, a trade line,
 * or a "no UW token" tag. */
internal sealed interface TradesPart {
    /**
     * This is a tag with no data. The view decides how to style it.
     */
    data object NoUwToken : TradesPart
    /**
     * Price and value fields are already formatted strings, so no numeric formatting happens here.
     */
    data class TradeLine(
        val shares: Int,
        val ticker: String,
        val price: String,
        val marketValue: String,
        val netFlow: String,
        val status: String,
        /** Opening trade details, if any. */
        val info: OpeningStockTradeInfo?,
    ) : TradesPart
    data class Plain(val text: String) : TradesPart
}
