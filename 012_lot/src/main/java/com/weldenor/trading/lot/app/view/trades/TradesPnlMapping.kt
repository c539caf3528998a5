/*
 * Turns server PnL results into screen state (trade rows, KPI figures and status flags) and turns
 * the filter selection back into a PnlQuery. toTradeRows filters and sorts the byTrade entries and
 * maps each one through toRow. toRow resolves lot symbols to their underlyings through a
 * process-wide cache that is shared across calls. Unrealized and net money get a flag that is true
 * only when no position lacks a price, and commission is negated for display.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.lot.app.view.helper.PnlQualityHint
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.pnl.service.TradePnl
import kotlinx.datetime.LocalDate
import java.util.concurrent.ConcurrentHashMap

/** Resolves an option symbol to its underlying; unparsable symbols are kept as they are. */
private fun underlyingSymbol(symbol: String): String = underlyingBySymbol.getOrPut(symbol) {
    // A parse exception yields null, so the chain falls back to the raw symbol; getOrPut stores
    // the outcome either way, so later lookups of that symbol skip parsing.
    val contract = try { Contract.fromSymbol(symbol) } catch (_: Exception) { null }
    (contract as? Option)?.underlying?.symbol ?: contract?.symbol ?: symbol
}

// Cache of resolved underlying symbols, keyed by contract symbol.
private val underlyingBySymbol = ConcurrentHashMap<String, String>()
/**
 * The date is the earliest lot entry day, or null when there are no lots; symbols are deduplicated
 * after resolving, so two options on one underlying show it only once.
 */
internal fun TradePnl.toRow() = TradeItemState(
    trade = trade,
    date = lots.minOfOrNull { it.entryDay },
    symbols = lots.map { underlyingSymbol(it.symbol) }.distinct().joinToString(", "),
    realizedPnl = figures.realized.displaySystem(),
    unrealizedPnl = figures.unrealized.displaySystem(quality.positionsWithoutPrice == 0),
    commission = figures.commission.displaySystem()?.unaryMinus(),
    netPnl = figures.net.displaySystem(quality.positionsWithoutPrice == 0),
    openPositions = openPositions,
)

/** Maps the server result to KPI figures (money in displaySystem); an unloaded result gives an empty state. */
internal fun PnlResult.toKpi(): KpiState {
    if (!loaded) return KpiState()
    return KpiState(
        realizedPnl = aggregate.realized.displaySystem(),
        unrealizedPnl = aggregate.unrealized.displaySystem(quality.positionsWithoutPrice == 0),
        commission = aggregate.commission.displaySystem()?.unaryMinus(),
        net = aggregate.net.displaySystem(quality.positionsWithoutPrice == 0),
        tradeCount = stats.tradeCount,
        winRate = stats.winRate?.let { (it * 100.0).toXBigNum() },
        avgWin = stats.avgWin?.value,
        avgLoss = stats.avgLoss?.value,
    )
}

internal fun PnlResult.toStatus(): PnlStatus {
    val openPositionCount = byTrade.values.sumOf { it.openPositions.size }
    // Both flags need a loaded result with open positions, fewer of which are unpriced: 3 open
    // with 1 unpriced gives true, while 3 open with 3 unpriced gives false.
    return PnlStatus(
        loaded = loaded,
        quality = PnlQualityHint.of(quality),
        alertRiskyOpenPnl = loaded && openPositionCount > 0 && quality.positionsWithoutPrice < openPositionCount,
        live = loaded && openPositionCount > 0 && quality.positionsWithoutPrice < openPositionCount,
    )
}

internal fun PnlResult.toTradeRows(nameFilter: String?): List<TradeItemState> {
    // A null or blank filter becomes null and matches every trade; otherwise the match is a
    // case-insensitive substring test on the trade name.
    val normalizedNameFilter = nameFilter?.trim()?.takeIf { it.isNotEmpty() }?.lowercase()
    return byTrade.values.asSequence()
        .filter { normalizedNameFilter == null || it.trade.getName().lowercase().contains(normalizedNameFilter) }
        .map { it.toRow() }
        .sortedWith(compareBy({ it.trade.getName().lowercase() }, { it.date ?: LocalDate(9999, 12, 31) }))
        .toList()
}

/** Builds the PnL query from the UI selection; a selection covering all options applies no filter (null). */
internal fun FilterState.toPnlQuery(today: LocalDate): PnlQuery {
    val range = periodRange(today)
    return PnlQuery(
        accounts = if (selectedAccount.containsAll(allAccounts)) null
        else selectedAccount.mapNotNull { it.getAccountNbr() }.toSet(),
        strategies = if (selectedStrategies.containsAll(allStrategies)) null
        else selectedStrategies.map { it.uuid }.toSet(),
        from = range?.first,
        to = range?.second,
        states = if (selectedStates.containsAll(allStates)) null else selectedStates.toSet(),
    )
}
