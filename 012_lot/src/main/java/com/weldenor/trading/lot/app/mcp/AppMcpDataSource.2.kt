/*
 * Answers MCP tool queries for contract prices and option greeks from the connection, contract and
 * price manager singletons. contractPrice parses the symbol and then tries three sources in turn:
 * a traded price, a bid/ask midpoint, and finally the stored database snapshot. If all three are
 * empty, it throws McpToolException with a German message for the tool user. optionPriceWithGreeks
 * requires an Option, returns conclusive cached greeks when a greek requester is present, and
 * otherwise collects results inside a coroutineScope. Both methods read the connection state fresh
 * at each check instead of caching it.
 */
package com.weldenor.trading.lot.app.mcp

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.price.PriceManager
import com.weldenor.trading.lot.mcp.data.McpContractPrice
import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpOptionPrice
import com.weldenor.trading.lot.mcp.data.McpToolException
import kotlinx.coroutines.coroutineScope

/**
 * App-seitige Brücke von den MCP-Tools zu den Manager-Singletons. Jede
 * Abfrage entscheidet hier, ob sie live gegen TWS läuft oder auf den
 * gespeicherten DB-Snapshot zurückfällt.
 */
object AppMcpDataSource : McpDataSource {

    override suspend fun contractPrice(symbol: String): McpContractPrice {
        // Any exception from Contract.fromSymbol is discarded and replaced by a McpToolException
        // that points to the notation tool, so a malformed symbol never reaches the caller as a
        // raw parse error.
        val contract = runCatching { Contract.fromSymbol(symbol) }.getOrNull()
            ?: throw McpToolException("'$symbol' ist kein gültiges Kontrakt-Symbol. Die Lab-of-Trades-Notation liefert das Tool lot_reference_symbol_notation.")
        // Without a connection, no live request is made and live stays null, which sends control
        // to the later branches.
        val live = if (ConnectionManager.connectedState.value) fetchMarketPrice(contract) else null
        // A failing quote lookup also becomes null instead of aborting the request. connectedState
        // is read again here, so this check can disagree with the previous line if the connection
        // changes in between.
        val bidAsk = if (ConnectionManager.connectedState.value) runCatching { ContractManager.prices.getBidAsk(contract) }.getOrNull() else null
        // The order of the branches sets the priority: a traded price wins, even when bid/ask data
        // also exists.
        return when {
            // bidAskSource stays null when the quote comes from the same source as the traded
            // price, so the source is only reported separately when it differs.
            live != null -> McpContractPrice(
                symbol = contract.symbol,
                price = live.price.toMinScale().toString(),
                source = live.source.name,
                note = note(live.source),
                timestamp = live.timestamp?.toString(),
                bid = bidAsk?.bid?.toMinScale()?.toString(),
                bidSize = bidAsk?.bidSize?.toMinScale()?.toString(),
                ask = bidAsk?.ask?.toMinScale()?.toString(),
                askSize = bidAsk?.askSize?.toMinScale()?.toString(),
                mid = bidAsk?.mid?.toMinScale()?.toString(),
                bidAskSource = bidAsk?.source?.name?.takeIf { it != live.source.name },
                bidAskTimestamp = bidAsk?.timestamp?.toString()
            )
            // Ohne gehandelten Preis dient der Mittelwert aus Bid und Ask
            // als Ersatz.
            bidAsk != null && (bidAsk.bid != null || bidAsk.ask != null) -> McpContractPrice(
                symbol = contract.symbol,
                price = bidAsk.mid?.toMinScale()?.toString(),
                source = bidAsk.source.name,
                note = note(bidAsk.source) + " Es gab keinen gehandelten Preis, der Wert ist der Mittelwert aus Bid und Ask.",
                timestamp = bidAsk.timestamp?.toString(),
                bid = bidAsk.bid?.toMinScale()?.toString(),
                bidSize = bidAsk.bidSize?.toMinScale()?.toString(),
                ask = bidAsk.ask?.toMinScale()?.toString(),
                askSize = bidAsk.askSize?.toMinScale()?.toString(),
                mid = bidAsk.mid?.toMinScale()?.toString()
            )
            else -> {
                // Rückfall auf den zuletzt gespeicherten Stand, auch wenn er
                // veraltet ist.
                val stored = queryDb { PriceManager.getLatestSnapshot(contract.symbol) }
                val snapshot = stored?.price
                if (snapshot != null) {
                    // The timestamp is preferred; the date is used only when the snapshot has no
                    // timestamp. If both are missing, the note omits the "von" clause.
                    val asOf = stored.timestamp?.toString() ?: stored.date?.toString()
                    McpContractPrice(
                        symbol = contract.symbol,
                        price = snapshot.toMinScale().toString(),
                        source = "DB_SNAPSHOT",
                        note = "Kein Preis vom Broker verfügbar; dies ist der zuletzt in Lab of Trades gespeicherte Stand" +
                            (asOf?.let { " von $it" } ?: "") +
                            ". Kein aktueller Marktpreis.",
                        timestamp = asOf
                    )
                } else {
                    // The message depends on the connection state at the moment of the throw, so
                    // it can tell "nothing stored" apart from "no live connection".
                    throw McpToolException(
                        "Für '${contract.symbol}' ist derzeit kein Preis verfügbar" +
                            (if (ConnectionManager.connectedState.value) " — weder vom Broker noch als gespeicherter Stand in der Datenbank." else ", und es besteht keine TWS-Verbindung für eine Live-Abfrage.")
                    )
                }
            }
        }
    }

    override suspend fun optionPriceWithGreeks(symbol: String): McpOptionPrice {
        val contract = runCatching { Contract.fromSymbol(symbol) }.getOrNull()
            ?: throw McpToolException("'$symbol' ist kein gültiges Kontrakt-Symbol. Die Lab-of-Trades-Notation liefert das Tool lot_reference_symbol_notation.")
        val option = contract as? Option
            ?: throw McpToolException("'$symbol' ist keine Option. Griechen gibt es nur für Optionen; für Aktien, Indizes und Futures lot_contracts_get_prices verwenden.")
        // The collection below is started in this scope, so it finishes or is cancelled together
        // with the call. return@coroutineScope leaves it early when the cache is enough.
        return coroutineScope {
            // Bei bestehender Verbindung zuerst zwischengespeicherte Griechen
            // verwenden, sofern sie bereits vollständig sind; ohne Cache wird
            // eine Bewertung angestoßen.
            if (ConnectionManager.optionGreekRequester.value != null) {
                val cached = ContractManager.optionGreekResults.value[option.key]
                // There are three cases. Conclusive cached greeks are returned at once. A missing
                // entry triggers a request for the whole symbol. An incomplete entry falls through
                // to the collection without a new request.
                if (cached != null && isConclusiveCachedGreeks(option.key)) {
                    return@coroutineScope mapGreeksResult(option, cached, note = OPTION_GREEKS_SOURCE_NOTE)
                }
                if (cached == null) {
                    ContractManager.requestAllOptionGreeks(option.symbol)
                }
                // Ein vorhandenes, noch unvollständiges Ergebnis wird hier
                // nicht erneut angestoßen, damit nicht jede Abfrage einen
                // neuen Bewertungszyklus auslöst.
            }
            // This step is also reached when optionGreekRequester is null; the cache check and the
            // request are then skipped.
            val greeks = ContractManager.requestContractOptionGreeksCollectionIn(
                scope = this,
                optionSymbol = option.symbol,
                skip = false
            )
            // OPTION_GREEKS_NOTE marks collected results, unlike OPTION_GREEKS_SOURCE_NOTE, which
            // is used for the cached path.
            mapGreeksResult(option, greeks, note = OPTION_GREEKS_NOTE)
        }
    }

}
