/*
 * Answers one MCP call with prices and greeks for several options. call checks the symbols list,
 * hands each symbol to fetchInParallel together with a lookup and an error mapper, and encodes the
 * resulting list. The lookup fills the price, greeks and greeksNote fields from the data source,
 * while onError builds an entry that holds only the requested symbol and the message. MAX_SYMBOLS
 * is used in the description, the schema and the size check.
 */
package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpOptionPriceResult
import com.weldenor.trading.lot.mcp.data.McpToolException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Preise samt Griechen für Optionen in einem Aufruf. Wie bei `lot_contracts_get_prices` trägt
 * `price.source` die Preisherkunft.
 */
object LotOptionsGetPricesTool : McpTool {

    override val name = "lot_options_get_prices"

    const val MAX_SYMBOLS = 50

    override val description =
        "Liefert für eine oder mehrere Optionen den aktuellen Preis und die Griechen (Delta, " +
        "Gamma, Theta, Vega, implizite Volatilität, Kurs des Basiswerts, Barwert der Dividenden) " +
        "in einem Aufruf; für eine einzelne Option eine einelementige Liste übergeben. Die " +
        "HERKUNFT des Preises steht wie bei lot_contracts_get_prices im Feld `price.source` " +
        "(`LIVE`, `DELAYED`, `CLOSED`, `DB_SNAPSHOT`) und ist IMMER mitzunennen. Griechen, die " +
        "die TWS nicht liefert, fehlen; `greeksNote` erklärt dann, warum. Die Abfragen laufen " +
        "parallel; ein ungültiges Symbol, ein Nicht-Options-Symbol oder ein fehlender Preis macht " +
        "nur den betroffenen Eintrag zum Fehler (Feld `error`). Maximal $MAX_SYMBOLS Symbole je " +
        "Aufruf, in der Lab-of-Trades-Notation (z.B. `KO OPT 2024-05-03 P 20.5`); die Notation " +
        "liefert das Tool `lot_reference_symbol_notation`. Für Aktien, Indizes und Futures " +
        "lot_contracts_get_prices verwenden. Griechen erfordern eine bestehende TWS-Verbindung der App."

    /**
     * symbols is the only required field, and the schema caps its length at MAX_SYMBOLS; call
     * checks the size again because a client need not honour the schema.
     */
    override val inputSchema: JsonObject = objectSchema(listOf("symbols")) {
        stringArray(
            "symbols",
            "Die Optionen in Lab-of-Trades-Notation, z.B. [\"KO OPT 2024-05-03 P 20.5\", " +
            "\"@SPX/SPXW OPT 2026-01-16 C 6000\"]. Maximal $MAX_SYMBOLS Einträge. " +
            "Details zur Notation: Tool `lot_reference_symbol_notation`.",
            MAX_SYMBOLS,
        )
    }

    override suspend fun call(arguments: JsonObject): JsonElement {
        // A null list is answered as a tool error (an isError result the model can read), not as a
        // JSON-RPC protocol error.
        val symbols = arguments.optionalStringList("symbols") ?: throw McpToolException(
            "Parameter 'symbols' fehlt oder ist leer. Erwartet wird eine Liste von Optionen " +
            "in der Lab-of-Trades-Notation, z.B. [\"KO OPT 2024-05-03 P 20.5\"]."
        )
        // Example: 51 symbols fail the whole call with this message, while 50 pass on to the
        // lookups.
        if (symbols.size > MAX_SYMBOLS) {
            throw McpToolException(
                "Zu viele Symbole (${symbols.size}); maximal $MAX_SYMBOLS je Aufruf. " +
                "Bitte die Liste aufteilen und mehrere Aufrufe machen.",
            )
        }
        val results = fetchInParallel(
            symbols = symbols,
            onError = { symbol, message -> McpOptionPriceResult(symbol, error = message) },
        ) { source, symbol ->
            val option = source.optionPriceWithGreeks(symbol)
            // When the data source returns null for a symbol, the entry keeps the requested symbol
            // and leaves price, greeks and greeksNote null without setting error.
            McpOptionPriceResult(
                requested = symbol,
                price = option?.price,
                greeks = option?.greeks,
                greeksNote = option?.greeksNote,
            )
        }
        return resultJson.encodeToJsonElement(
            ListSerializer(McpOptionPriceResult.serializer()),
            results,
        )
    }
}
