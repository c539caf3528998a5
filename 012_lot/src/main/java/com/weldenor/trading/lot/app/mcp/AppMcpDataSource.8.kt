/*
 * Answers MCP tool requests for P&L snapshots, the execution legs of one trade and a lot-table
 * audit, and turns the results into the `Mcp*` data classes. Both snapshot methods build a
 * `PnlQuery` from parsed references and go through `snapshotOrThrow`, which passes on cancellation
 * and turns any other failure into a logged `McpToolException`. The audit loads trades through
 * `queryDb`, times `PnlAuditService.differencesOf` on the IO dispatcher, then sorts the findings,
 * counts them per kind and picks a note. Strategy references are matched against all strategies by
 * UUID, name or ident.
 */
package com.weldenor.trading.lot.app.mcp

import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.query.QExecutionDB
import com.weldenor.trading.lot.business.entity.query.QStrategyDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlResult
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.mcp.data.McpAuditKindCount
import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpExecutionLeg
import com.weldenor.trading.lot.mcp.data.McpLotDifference
import com.weldenor.trading.lot.mcp.data.McpPnlAudit
import com.weldenor.trading.lot.mcp.data.McpPnlSnapshot
import com.weldenor.trading.lot.mcp.data.McpToolException
import java.util.concurrent.CancellationException
import kotlin.comparisons.compareBy
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KLogger
import mu.KotlinLogging

/**
 * Produktive Adapter-Implementierung: dünne Übersetzungsschicht über die
 * vorhandenen Datenquellen. P&L-Funktionen delegieren an [PnlService],
 * Tabellenzugriffe an die bestehenden `Q`-Query-Beans.
 */
object AppMcpDataSource : McpDataSource {

  /** Schwelle ab der ein Audit-Aufruf geloggt wird. */
  private val AUDIT_LOG_DURATION = 75.milliseconds

  private val logger: KLogger = KotlinLogging.logger {}

  // -----------------------------------------------------------------
  // P&L (delegiert an PnlService)
  // -----------------------------------------------------------------

  override suspend fun pnlSnapshot(accountUuid: String?, strategy: String?, currency: String): McpPnlSnapshot {
    // The matched strategy UUIDs are joined with commas, so two matches give "uuidA,uuidB". A null
    // strategy leaves `strategyUuid` null, and an unmatched reference throws before any P&L is
    // computed.
    val q = PnlQuery(
      accountUuid  = accountUuid,
      strategyUuid = strategy?.let { resolveStrategyUuids(it).joinToString(",") { u -> u.toString() } },
    )
    // The label "pnl_now" appears in both the error log and the message shown to the caller.
    val r = snapshotOrThrow(q, currency, "pnl_now")
    // `asOfEpochMs` is turned into an ISO-8601 string through `Instant.toString`.
    return McpPnlSnapshot(
      asOf = Instant.fromEpochMilliseconds(r.asOfEpochMs).toString(),
      currency = r.currency,
      years = r.rollups.map { it.toMcp() },
      months = r.monthRollups.map { it.toMcp() },
      openPositions = r.openPositions.map { it.toMcp() },
      closedLots = r.closedLots.map { it.toMcp() },
    )
  }

  override suspend fun pnlForTrade(tradeUuid: String, currency: String): McpPnlSnapshot {
    // `Uuid.parse` throws `IllegalArgumentException` on malformed input. This happens before
    // `snapshotOrThrow`, so that error does not come out as a `McpToolException`.
    val tradeUuid4 = Uuid.parse(tradeUuid)
    // Parsing and then printing gives the standard lowercase hex-and-dash form.
    val q  = PnlQuery(tradeUuid = tradeUuid4.toString())
    val r  = snapshotOrThrow(q, currency, "pnl_for_trade")
    return McpPnlSnapshot(
      asOf = Instant.fromEpochMilliseconds(r.asOfEpochMs).toString(),
      currency = r.currency,
      years = r.rollups.map { it.toMcp() },
      months = r.monthRollups.map { it.toMcp() },
      openPositions = r.openPositions.map { it.toMcp() },
      closedLots = r.closedLots.map { it.toMcp() },
    )
  }

  /**
   * The list is empty when the trade has no executions.
   */
  override suspend fun executionsForTrade(tradeUuid: String): List<McpExecutionLeg> =
    queryDb { QExecutionDB().trade.uuid.eq(Uuid.parse(tradeUuid)).findList() }.map {
      // Enums are sent by `name`, and UUIDs and timestamps by `toString`.
      McpExecutionLeg(
        executionUuid = it.uuid.toString(),
        type = it.type.name,
        timestamp = it.dateExecuted.toString(),
        qty = it.qty,
        price = it.price,
        feesAmount = it.feesAmount,
        feesCurrency = it.feesCurrency,
        accountUuid = it.accountUuid.toString(),
        currency = it.currency,
        exchangeSymbol = it.exchangeSymbol,
        exchangeUuid = it.exchangeUuid.toString(),
      )
    }

  // -----------------------------------------------------------------
  // Audit
  // -----------------------------------------------------------------

  override suspend fun pnlAudit(trades: List<String>?): McpPnlAudit {
    // A null `trades` means every trade is audited. One reference may resolve to several UUIDs,
    // and `toSet` removes duplicates.
    val tradeUuids: Set<Uuid>? = trades
      ?.flatMap { resolveTradeUuids(it) }
      ?.toSet()

    val tradeDbs = queryDb {
      if (tradeUuids == null) QTradeDB().findList()
      else QTradeDB().uuid.isIn(tradeUuids).findList()
    }

    // The timer starts after loading, so `elapsed` covers only the difference computation and not
    // the database query.
    val startMark = TimeSource.Monotonic.markNow()
    val differences = withContext(Dispatchers.IO) {
      PnlAuditService.differencesOf(tradeDbs)
    }
    val elapsed = startMark.elapsedNow()

    // Große oder langsame Audit-Läufe werden protokolliert.
    if (tradeDbs.size >= 100 || elapsed > AUDIT_LOG_DURATION) {
      // The log is written at 100 or more trades or above 75 ms. For example, 40 trades in 80 ms
      // are logged, while 40 trades in 50 ms are not.
      logger.info {
        "MCP lot_pnl_audit: ${tradeDbs.size} Trades in $elapsed gepr\u00fcft, ${differences.size} Befunde."
      }
    }

    // Sorting by kind name, then trade name, then detail makes the output order independent of the
    // order that `differencesOf` returns.
    val sorted = differences.sortedWith(
      compareBy({ it.kind.name }, { it.tradeName }, { it.detail })
    )
    // Each kind appears once after grouping, so the tie-breaker on the count never decides the
    // order.
    val summary = differences.groupingBy { it.kind }.eachCount()
      .entries.sortedWith(compareBy({ it.key.name }, { -it.value }))
      .map { McpAuditKindCount(kind = it.key.name, hard = it.key.hard, count = it.value) }
    // Findings that are not hard are counted as hints. For example, 5 findings with 2 hard ones
    // give "2 harte Befunde … und 3 fachliche Hinweise".
    val hardCount = differences.count { it.kind.hard }
    val note = when {
      differences.isEmpty() ->
        "Keine Befunde: Lot-Tabelle und frische FIFO-Rechnung stimmen f\u00fcr alle gepr\u00fcften Trades \u00fcberein."
      hardCount > 0 ->
        "$hardCount harte Befunde (Tabelle und FIFO widersprechen sich oder Doppelimport) und " +
          "${differences.size - hardCount} fachliche Hinweise. " +
          "Harte Befunde sind Programm- oder Pflegefehler und sollten dem Nutzer genannt werden."
      else ->
        "${differences.size} fachliche Hinweise auf die Daten, keine harten Befunde."
    }

    // `auditDurationMs` is truncated to whole milliseconds.
    return McpPnlAudit(
      tradesChecked = tradeDbs.size,
      differences = sorted.map {
        McpLotDifference(
          tradeUuid = it.tradeUuid.toString(),
          tradeName = it.tradeName,
          kind = it.kind.name,
          hard = it.kind.hard,
          detail = it.detail,
        )
      },
      summary = summary,
      auditDurationMs = elapsed.inWholeMilliseconds,
      note = note,
    )
  }

  // -----------------------------------------------------------------
  // Auflösung / Helfer
  // -----------------------------------------------------------------

  /** Führt einen PnlQuery aus; Fehlschlag (Exception) wird als [McpToolException] weitergereicht. */
  private suspend fun snapshotOrThrow(query: PnlQuery, currency: String, what: String): PnlResult {
    try {
      return PnlService.snapshot(query, currency)
    } catch (e: CancellationException) {
      // Nicht den CancellationException-Vertrag brechen.
      throw e
    } catch (e: Exception) {
      // Den vollen technischen Fehler vor der Wrapping-Exception loggen.
      logger.error(e) { "P&L-Berechnung für MCP ($what) fehlgeschlagen: $query" }
      // The message carries `what` and the original exception message, which prints as "null" when
      // the exception has none.
      throw McpToolException("Die P&L konnte nicht berechnet werden ($what: ${e.message}).")
    }
  }

  /** Löst eine Strategie über UUID, Name oder Ident auf; ohne Treffer folgt eine [McpToolException]. */
  private suspend fun resolveStrategyUuids(ref: String): List<Uuid> {
    // A reference that is not a UUID yields null here and is matched only by name or ident.
    val uuid = runCatching { Uuid.parse(ref) }.getOrNull()
    // Every strategy is loaded and then filtered in memory.
    val fetcher = queryDb { QStrategyDB().findList() }
    // Name and ident are compared case-insensitively. Several strategies can match, for example
    // one by name and another by ident, and all of them are returned.
    val itemById: List<StrategyDB> =
      fetcher.filter { it.uuid == uuid || it.name.equals(ref, true) || it.ident.equals(ref, true) }
    if (itemById.isEmpty()) {
      throw McpToolException(
        "Keine Strategie mit UUID, Name oder Ident '$ref' gefunden. " +
          "Verfügbare Strategien liefert lot_strategies_list."
      )
    }
    return itemById.map { it.uuid }
  }
}
