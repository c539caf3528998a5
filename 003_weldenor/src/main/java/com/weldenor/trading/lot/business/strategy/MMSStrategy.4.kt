/*
 * Collects helpers for the MMS strategy: a quantity limit check, building a StrikeInfo from
 * optional bid and ask, persisting orders under a fixed "MMS" strategy and trade, and the log text
 * for a short bracket. saveTrade nests two find-or-create commands inside CreateTradeAndOrderCmd,
 * and the trade lambda gets the strategy the first lambda returns.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.common.now
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateStrategyCmd
import com.weldenor.trading.lot.business.cmd.FindOrCreateTradeCmd
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrikeInfo

class MMSStrategy {

    /**
     * quantityLimitViolation yields null when no limit is set or the size stays within it. For
     * example, size 5 with max 3 gives QuantityLimitExceeded(3), while size 3 with max 3 gives
     * null.
     */
    companion object {
        /** Limit-Verletzung, falls [size] das gesetzte [maxQuantity] uebersteigt. */
        fun quantityLimitViolation(size: Int, maxQuantity: Int?): StrategyMessage.QuantityLimitExceeded? =
            maxQuantity?.takeIf { size > it }?.let { StrategyMessage.QuantityLimitExceeded(it) }

    }

    private enum class StrikeLeg { LONG, SHORT }

    /**
     * Only the prices that are present go into the text. Bid 1.2 and ask 1.3 give "Bid 1.2 - Ask
     * 1.3", and bid 1.2 alone gives "Bid 1.2".
     */
    private fun toStrikeInfo(option: Option, bid: XBigNum?, ask: XBigNum?): StrikeInfo =
        StrikeInfo(option, listOfNotNull(bid?.let { "Bid $it" }, ask?.let { "Ask $it" }).joinToString(" - "), bid, ask)

    /**
     * Persistiert Orders: findet oder erzeugt [StrategyDB] und [TradeDB] per Command und haengt
     * alle Orders dort ein. No-op bei leerer Orderliste.
     */
    private fun saveTrade(orders: List<Order>, accountId: String) {
        if (orders.isEmpty()) return
        // Every order must carry an orderRef, or the !! throws before any command runs. Each ref
        // is paired with its formatted text and passed on as varargs.
        val refToText = orders.map { it.orderRef!! to OrderTextFormat.format(it) }.toTypedArray()
        CreateTradeAndOrderCmd(
            findStrategy = {
                FindOrCreateStrategyCmd(
                    findStrategy = { it.ident.eq("MMS") },
                    build = { it.ident = "MMS" },
                    ident = "MMS",
                    description = "autocreated ${now()}",
                ).execute().strategy
            },
            findTrade = { strategy ->
                FindOrCreateTradeCmd(
                    findTrade = null,
                    build = { it.name = "MMS" },
                    strategy = strategy,
                    ident = "MMS",
                    paper = true,
                    description = "autocreated ${now()}",
                ).execute().trade
            },
            refToText = *refToText,
            accountId = accountId,
        ).execute()
    }

    /**
     * Take-profit and stop-loss are rounded to the price increment only when given; a missing
     * price prints as null.
     */
    private fun shortBracketMessage(shortOption: Option, sizeShort: Int, transmit: Boolean,
                                    initialTpPrice: Double?, initialSlPrice: Double?, priceIncrement: PriceIncrement): String =
        "MMS: platziere Short-Bracket ${shortOption.symbol} ($sizeShort, transmit=$transmit, tp=${initialTpPrice?.let { priceIncrement.round(it) }}, sl=${initialSlPrice?.let { priceIncrement.round(it) }})"
}
