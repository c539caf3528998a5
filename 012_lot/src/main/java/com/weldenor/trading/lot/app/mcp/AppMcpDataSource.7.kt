/*
 * Builds a P&L query from MCP tool arguments, runs it as a snapshot in the system currency, and
 * converts the result into an MCP summary. Account and strategy references are resolved to account
 * numbers and strategy UUIDs first, state names are mapped to TradeState, and the date string is
 * parsed.
 */
package com.weldenor.trading.lot.app.mcp

import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.business.pnl.service.StrategyPnl
import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpPnlSummary
import com.weldenor.trading.lot.mcp.data.McpToolException

object AppMcpDataSource : McpDataSource {

    // ----------------------------------------------------------- P&L-Auswertungen

    override suspend fun pnlSummary(
        accounts: List<String>?,
        strategies: List<String>?,
        withoutStrategy: Boolean,
        years: List<Int>?,
        states: List<String>?,
        activeOrClosedOn: String?
    ): McpPnlSummary {
        // Each null argument stays null in the query, and toSet collapses duplicates from
        // overlapping references. An unknown state name makes TradeState.valueOf throw
        // IllegalArgumentException.
        val query = PnlQuery(
            accountNumbers = accounts?.flatMap { ref ->
                resolveAccounts(ref).map {
                    // One reference can resolve to several accounts, and any one of them without a
                    // broker number aborts the whole call.
                    it.accountNbr
                        ?: throw McpToolException(
                            "Das Konto '${it.name}' hat keine Broker-Kontonummer hinterlegt — " +
                            "die P&L-Lots sind aber über die Kontonummer zugeordnet."
                        )
                }
            }?.toSet(),
            strategyUuids = strategies?.flatMap { resolveStrategyUuids(it) }?.toSet(),
            withoutStrategy = withoutStrategy,
            years = years?.toSet(),
            states = states?.map { TradeState.valueOf(it) }?.toSet(),
            activeOrClosedOn = activeOrClosedOn?.let { parseDate(it) }
        )
        // The same currency goes into the snapshot and into the result, so the amounts and the
        // reported code match.
        val currency = PnlService.systemCurrency()
        val result = snapshotOrThrow(query, currency, "P&L-Zusammenfassung")
        // Strategies with a null name sort last because false orders before true, so names B,
        // null, A come out as A, B, null.
        return McpPnlSummary(
            systemCurrencyCode = currency,
            lotCount = result.byTrade.size,
            aggregate = result.aggregate.toMcp(),
            stats = result.stats.toMcp(),
            byStrategy = result.byStrategy.values
                .sortedWith(compareBy<StrategyPnl> { it.strategyName == null }.thenBy { it.strategyName })
                .map { it.toMcp() },
            quality = result.quality.toMcp(),
            note = "Beträge aus der Lot-Tabelle (FIFO über die gespeicherten Ausführungen) in der " +
                   "Systemwährung $currency; realizedPnl enthält das Settlement. unrealizedPnl und " +
                   "dailyPnl nur für Kontrakte, die die App gerade abonniert hat — sonst null, nie " +
                   "0; quality nennt, was fehlt, partial die Teilsummen der umrechenbaren Lots."
        )
    }

}
