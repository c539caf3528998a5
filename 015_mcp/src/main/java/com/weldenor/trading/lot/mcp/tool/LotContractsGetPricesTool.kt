/*
 * Serves an MCP tool that returns prices for a list of contract symbols. call reads the symbols
 * argument, rejects a missing value or more than MAX_SYMBOLS entries, and then hands the list to
 * fetchInParallel. That function asks a source for one price per symbol and uses onError to build
 * an error entry for a symbol that fails. The collected McpContractPriceResult list is serialized
 * with resultJson as a JSON array.
 */
package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpContractPriceResult
import com.weldenor.trading.lot.mcp.data.McpToolException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Aktuelle Preise für Kontrakte in einem Aufruf. Das Feld `source` beim
 * Ergebnis trägt die Preisherkunft; sie muss in der Antwort des Modells
 * erhalten bleiben.
 */
object LotContractsGetPricesTool : McpTool {

    override val name = "lot_contracts_get_prices"

    /**
     * The same limit feeds the description text, the schema's maxItems and the size check in call,
     * so changing it here keeps all three aligned.
     */
    const val MAX_SYMBOLS = 50

    override val description =
        "Liefert die aktuellen Preise eines oder mehrerer Kontrakte (Aktie/ETF, Index, " +
        "Future oder Option) in einem Aufruf; für einen einzelnen Kontrakt eine einelementige " +
        "Liste übergeben. Je Symbol kommen Preis, Bid/Ask und — entscheidend — die HERKUNFT " +
        "des Preises im Feld `source`: `LIVE` = Echtzeitkurs, `DELAYED` = verzögert (typisch " +
        "rund 15 Minuten, wenn für den Kontrakt kein Live-Abo besteht), `CLOSED` = Schlusskurs " +
        "bei geschlossenem Markt, `DB_SNAPSHOT` = kein Broker-Preis erreichbar, stattdessen der " +
        "zuletzt in Lab of Trades gespeicherte Stand. Die Herkunft IMMER mitnennen, wenn der " +
        "Preis weitergegeben wird — ein verzögerter Kurs sieht aus wie ein aktueller. Die " +
        "Abfragen laufen parallel; ein ungültiges Symbol oder ein fehlender Preis macht nur " +
        "den betroffenen Eintrag zum Fehler (Feld `error`), die übrigen Preise kommen trotzdem. " +
        "Maximal $MAX_SYMBOLS Symbole je Aufruf. Die Symbole sind in der Lab-of-Trades-Notation " +
        "anzugeben; die vollständige Notation liefert das Tool `lot_reference_symbol_notation`. " +
        "Ohne TWS-Verbindung bleibt je Symbol der Datenbankstand."

    /**
     * "symbols" is passed as the required list. stringArray adds minItems 1 and maxItems
     * MAX_SYMBOLS to the schema.
     */
    override val inputSchema: JsonObject = objectSchema(listOf("symbols")) {
        stringArray(
            "symbols",
            "Die Kontrakte in Lab-of-Trades-Notation, z.B. [\"AAPL\", " +
            "\"@SPX/SPXW OPT 2026-01-16 C 6000\"]. Maximal $MAX_SYMBOLS Einträge. " +
            "Details zur Notation: Tool `lot_reference_symbol_notation`.",
            MAX_SYMBOLS,
        )
    }

    override suspend fun call(arguments: JsonObject): JsonElement {
        // A null result from optionalStringList ends the call with McpToolException before any
        // price lookup runs.
        val symbols = arguments.optionalStringList("symbols") ?: throw McpToolException(
            "Parameter 'symbols' fehlt oder ist leer. Erwartet wird eine Liste von Kontrakten " +
            "in der Lab-of-Trades-Notation, z.B. [\"AAPL\", \"@SPX/SPXW OPT 2026-01-16 C 6000\"]."
        )
        // The schema limit is checked again here at runtime. For example, 51 symbols throws with
        // the count 51 in the message, while exactly 50 passes.
        if (symbols.size > MAX_SYMBOLS) {
            throw McpToolException(
                "Zu viele Symbole (${symbols.size}); maximal $MAX_SYMBOLS je Aufruf. " +
                "Bitte die Liste aufteilen und mehrere Aufrufe machen.",
            )
        }
        val results = fetchInParallel(
            symbols = symbols,
            onError = { symbol, message -> McpContractPriceResult(symbol, error = message) },
        ) { source, symbol ->
            McpContractPriceResult(requested = symbol, price = source.contractPrice(symbol))
        }
        return resultJson.encodeToJsonElement(
            ListSerializer(McpContractPriceResult.serializer()),
            results,
        )
    }
}
