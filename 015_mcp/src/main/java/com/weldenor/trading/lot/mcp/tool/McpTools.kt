package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.resource.defaultMcpResources
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json

/**
 * Absent optional fields and default values are left out of tool results rather than emitted as
 * nulls or defaults, which keeps responses short.
 */
internal val resultJson: Json = Json {
  encodeDefaults = false
  explicitNulls = false
}

/**
 * Die Standard-Tools: TWS-Live-Abfragen, Kurse, Datenbank-Abfragen und je ein Tool pro
 * Referenz-Ressource.
 */
val defaultMcpTools: List<McpTool> = listOf(
  TwsPositionsListTool,
  TwsUnderlyingExpirationsTool,
  TwsUnderlyingStrikesTool,
  TwsCreateOrderTool,
  LotContractsGetPricesTool,
  LotOptionsGetPricesTool,
  LotAccountsListTool,
  LotStrategiesListTool,
  LotTradesListTool,
  LotTradesGetTool,
  LotExecutionsListTool,
  LotOrdersListTool,
  LotPositionsListTool,
) + defaultMcpResources.map(::McpResourceTool)

/**
 * Führt [fetch] für jedes Symbol parallel aus — eine Abfrage pro Symbol. Fehler einzelner Symbole
 * laufen über [onError] in deren Ergebnis, die Abfragen der übrigen Symbole bleiben davon unberührt.
 *
 * @param R Ergebnistyp der Abfrage je Symbol.
 * @param onError Ergebnis für ein Symbol, dessen Abfrage fehlgeschlagen ist (Fehlermeldung).
 */
internal suspend fun <R> fetchInParallel(
  symbols: List<String>,
  onError: (symbol: String, message: String) -> R,
  fetch: suspend (McpDataSource, symbol: String) -> R,
): List<R> {
  // Resolved once before fanning out, so a missing data source fails the whole call instead of
  // producing one error entry per symbol.
  val source = McpDataSource.require()
  return coroutineScope {
    symbols.map { symbol ->
      async {
        try {
          fetch(source, symbol)
        } catch (e: CancellationException) {
          // Cancellation is rethrown so cancelling the scope still stops all fetches instead of
          // turning into per-symbol error results.
          throw e
        } catch (e: Exception) {
          // A failure without a message still yields a readable entry; the result list keeps the
          // order and length of symbols, including duplicates.
          onError(symbol, e.message ?: "Abfrage fehlgeschlagen.")
        }
      }
    }.awaitAll()
  }
}
