package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate

/**
 * What a report is computed over. Blank (null) filters mean "all"; when accounts, years and dates are all
 * blank, trades that have no lots are included as well. "All trades" is simply [ALL].
 */
data class PnlQuery(
    val trades: Set<Uuid>? = null,
    val accounts: Set<String>? = null,
    val strategies: Set<Uuid>? = null,
    /** Include trades that have no strategy. */
    val withoutStrategy: Boolean = false,
    val years: Set<Int>? = null,
    val from: LocalDate? = null,
    val to: LocalDate? = null,
    /** Trade states to keep; null keeps all. */
    val states: Set<TradeState>? = null,
    val activeOrClosedOn: LocalDate? = null,
) {
    /** True when nothing narrows accounts, years or dates. */
    val includesTradesWithoutLots: Boolean
        get() = accounts == null && years == null && from == null && to == null

    /**
     * Could [trade] be selected by this query? Checks the trade, state and strategy filters only.
     */
    fun mayInclude(trade: TradeDB): Boolean {
        // An empty trades set excludes every trade, unlike null, which keeps all.
        if (trades != null && trade.getUuid() !in trades) return false

        // An empty states set likewise rejects every trade.
        if (states != null && trade.getState() !in states) return false

        // Accounts, years and dates are not checked here, so true means possibly selected, not
        // selected.
        return matchesStrategy(trade.getStrategy()?.uuid)
    }

    /** Strategy OR without-strategy matching; with neither filter set everything passes. */
    fun matchesStrategy(strategyUuid: Uuid?): Boolean =
        if (strategies != null || withoutStrategy)
            /**
             * A trade without a strategy passes only via withoutStrategy; with only
             * withoutStrategy set, every trade that has a strategy fails.
             */
            if (strategyUuid == null) withoutStrategy else strategies?.contains(strategyUuid) == true
        else true

    /**
     * ALL leaves every filter null, so includesTradesWithoutLots is true for it.
     */
    companion object {
        /** The whole book: no filter set. */
        val ALL = PnlQuery()
    }
}
