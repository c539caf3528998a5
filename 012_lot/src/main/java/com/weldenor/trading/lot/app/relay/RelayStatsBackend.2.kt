/*
 * Converts relay statistics queries into business PnL queries, and period results back into the
 * relay's statistics view. pnlQuery and businessPeriod set up the request, and wire assembles the
 * response. Wire builds one revision string and uses it as the view's dataRevision and as the
 * Strategy payload's tradesRevision. Trade queries are rejected by wire, so callers must handle
 * them elsewhere.
 */
package com.weldenor.trading.lot.app.relay

import com.weldenor.trading.lot.business.pnl.service.PnlQuality
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.period.PeriodPnlResult
import com.weldenor.trading.lot.business.pnl.service.period.PnlPeriod
import com.weldenor.trading.lot.relayclient.desktop.StatsView
import com.weldenor.trading.lot.relayclient.model.StatsMetrics
import com.weldenor.trading.lot.relayclient.model.StatsPayload
import com.weldenor.trading.lot.relayclient.model.StatsPeriod
import com.weldenor.trading.lot.relayclient.model.StatsQuality
import com.weldenor.trading.lot.relayclient.model.StatsQuery
import com.weldenor.trading.lot.relayclient.model.StatsResolvedPeriod
import com.weldenor.trading.lot.relayclient.model.StatsStrategyRow
import com.weldenor.trading.lot.relayclient.model.StatsTradeRow

import kotlin.uuid.Uuid

/**
 * Übersetzt die Statistikanfrage in eine PnL-Abfrage. Die Kontoauswahl bleibt als normaler
 * Scope erhalten; ohne gewählte Strategie werden offene Positionen über ihre Strategien zugeordnet.
 */
fun StatsQuery.pnlQuery(): PnlQuery {
    // A null accountId gives a null account set and so no account filter; otherwise the filter is
    // a one-element set.
    val accounts = accountId?.let { setOf(it) }
    // A Strategy query with a null strategyUuid also leaves strategies null. Uuid.parse throws
    // IllegalArgumentException on a malformed strategy or trade UUID string.
    return when (this) {
        is StatsQuery.Overview -> PnlQuery(accounts = accounts)
        is StatsQuery.Strategy -> PnlQuery(
            accounts = accounts,
            strategies = strategyUuid?.let { setOf(Uuid.parse(it)) },
        )
        is StatsQuery.Trade -> PnlQuery(
            trades = setOf(Uuid.parse(tradeUuid)),
            accounts = accounts,
        )
    }
}

/** Zeitraum des Dashboards, 1:1 über den Namen. */
internal fun StatsPeriod.businessPeriod(): PnlPeriod = PnlPeriod.valueOf(name)

/** Verpackt das Geschäftsergebnis in die Nutzlast der Statistikansicht. */
internal fun PeriodPnlResult.wire(query: StatsQuery): StatsView {
    // Only Overview and Strategy carry a period; a Trade query fails here with
    // IllegalStateException before any payload is built.
    val period = when (query) {
        is StatsQuery.Overview -> query.period
        is StatsQuery.Strategy -> query.period
        is StatsQuery.Trade -> error("Periodenansicht erwartet")
    }
    val statsPeriod = period
    // The revision combines revision, currency and both bounds, so a change in any one yields a
    // new string; for example revision 7, EUR and open bounds give "7:EUR:null:null".
    val statsRevision = "$revision:$currency:${bounds.from}:${bounds.until}"

    val dashboard: StatsPayload = when (query) {
        is StatsQuery.Overview -> {
            // Each strategy group becomes one row, and a null strategy id gets the fallback name
            // and a null UUID. Sorting is by name, then by UUID, and compareBy orders null before
            // non-null.
            val strategyRows = byStrategy.map { (strategyId, group) ->
                StatsStrategyRow(
                    name = group.name ?: "Ohne Strategie",
                    strategyUuid = strategyId?.toString(),
                    netPnl = group.net?.toWireDecimal(2),
                    tradeCount = group.tradeCount,
                    quality = group.quality.statsWire(),
                )
            }.sortedWith(compareBy(StatsStrategyRow::name, StatsStrategyRow::strategyUuid))
            StatsPayload.Overview(
                metrics = metrics(),
                strategies = strategyRows,
            )
        }
        is StatsQuery.Strategy -> StatsPayload.Strategy(
            metrics = metrics(),
            tradesRevision = statsRevision,
        )
        is StatsQuery.Trade -> error("Periodenansicht erwartet")
    }

    // asOf is sent as epoch seconds, and the bounds are sent via toString, staying null when
    // unbounded.
    return StatsView(
        payload = dashboard,
        currency = currency,
        period = StatsResolvedPeriod(
            period = statsPeriod,
            from = bounds.from?.toString(),
            until = bounds.until?.toString(),
        ),
        quality = quality.statsWire(),
        asOf = asOf.epochSeconds,
        dataRevision = statsRevision,
        trades = if (query is StatsQuery.Strategy) {
            // Trade rows are filled only for Strategy queries. A row is stale if the trade or the
            // whole result is stale. Rows are ordered open first, then newest, with the UUID as
            // final tiebreak.
            trades.map { pnlTrade ->
                StatsTradeRow(
                    tradeUuid = pnlTrade.current.trade.getUuid().toString(),
                    name = pnlTrade.current.trade.getName(),
                    isOpen = pnlTrade.isOpen,
                    occurredAt = pnlTrade.occurredAt.epochSeconds,
                    symbols = pnlTrade.current.lots.map { it.symbol }.distinct().sorted(),
                    netPnl = pnlTrade.net?.toWireDecimal(2),
                    quality = pnlTrade.quality.copy(stale = pnlTrade.quality.stale || stale).statsWire(),
                )
            }.sortedWith(
                compareByDescending(StatsTradeRow::isOpen)
                    .thenByDescending(StatsTradeRow::occurredAt)
                    .thenBy(StatsTradeRow::tradeUuid),
            )
        } else emptyList(),
    )
}

/**
 * tradeCount includes trades with a null net, and unratedCount counts exactly those, so unrated
 * trades are counted in both.
 */
private fun PeriodPnlResult.metrics() = StatsMetrics(
    netPnl = net?.toWireDecimal(2),
    tradeCount = trades.size,
    winRate = closedStats.winRate,
    averageWin = closedStats.avgWin?.value?.toWireDecimal(2),
    averageLoss = closedStats.avgLoss?.value?.toWireDecimal(2),
    unratedCount = trades.count { it.net == null },
)

/** Qualitätsfahnen plus die drei Mangelzähler. */
internal fun PnlQuality.statsWire() = StatsQuality(
    stale = stale || carriedForwardDays > 0,
    incomplete = positionsWithoutPrice > 0 || lotsWithoutPrice > 0
        || lotsWithoutFx > 0 || missingPriorClose > 0,
    positionsWithoutPrice = positionsWithoutPrice + lotsWithoutPrice,
    lotsWithoutFx = lotsWithoutFx,
    missingPriorClose = missingPriorClose,
)
