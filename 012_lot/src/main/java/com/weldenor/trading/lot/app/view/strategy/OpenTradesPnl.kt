package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.pnl.service.PnlFigures
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.pnl.service.TradePnl
import kotlin.uuid.Uuid

/**
 * Maps an [OpenTradesSource] to the [PnlQuery] that computes what the OPEN TRADES list needs.
 * The two shapes differ:
 *
 * - [OpenTradesSource.ByStrategyIdent] — passes [uuids] as the strategy scope and keeps only
 *   active trades.
 * - [OpenTradesSource.ByRef] — passes [uuids] as the trades to query directly and keeps planned
 *   and active trades.
 *
 * All other query parameters keep their defaults.
 */
internal fun openTradesQuery(source: OpenTradesSource, uuids: Set<Uuid>): PnlQuery =
    when (source) {
        is OpenTradesSource.ByStrategyIdent -> PnlQuery(
            strategies = uuids,
            states = setOf(TradeState.ACTIVE), // A completed trade drops off the list.
        )

        is OpenTradesSource.ByRef -> PnlQuery(
            trades = uuids,                   // Exactly the trades the row picker chose.
            states = setOf(TradeState.PLANNED, TradeState.ACTIVE), // Drop completed trades.
        )
    }

/**
 * Flattens one open trade's [PnlFigures] into the list's [OpenTradePnlColumns] via
 * `displaySystem(...)`. `unrealized` and `net` are only treated as valid when every position has a
 * current price (`positionsWithoutPrice == 0`); `realized` and `commission` use the default.
 *
 * A null [pnl] maps to [OpenTradePnlColumns.EMPTY].
 *
 * Commission is carried positive as a cost in [TradePnl.figures]; it is negated here so the
 * column shows it as a negative amount.
 */
internal fun pnlColumns(pnl: TradePnl?): OpenTradePnlColumns {
    // A null figure set means no P&L row exists for this trade, so every column is left blank
    // rather than shown as zero.
    if (pnl == null) return OpenTradePnlColumns.EMPTY
    // One unpriced position makes the whole trade's unrealized and net figures partial, so both
    // are marked invalid rather than shown as an undercount.
    val allPositionsHaveMark = pnl.quality.positionsWithoutPrice == 0
    // Realized and commission do not depend on current prices, so they keep the default validity
    // regardless of the mark check.
    val figures = pnl.figures
    // Example: a stored commission of 3.50 comes back from displaySystem as 3.50 and is shown as
    // -3.50; a null display value stays null instead of being negated.
    return OpenTradePnlColumns(
        realized = figures.realized.displaySystem(),
        unrealized = figures.unrealized.displaySystem(
            partialAllowed = allPositionsHaveMark,
        ),
        commission = figures.commission.displaySystem()?.let { -it },
        net = figures.net.displaySystem(
            partialAllowed = allPositionsHaveMark,
        ),
    )
}

/**
 * Resolves [pnlColumns] for one open-trade row from a [PnlResult] load. Returns
 * [OpenTradePnlColumns.EMPTY] when [result] is null, not yet loaded, or has no
 * [PnlResult.byTrade] entry for [tradeUuid].
 */
internal fun pnlColumns(result: PnlResult?, tradeUuid: Uuid): OpenTradePnlColumns =
    if (result == null || !result.loaded) OpenTradePnlColumns.EMPTY
    else pnlColumns(result.byTrade[tradeUuid])
