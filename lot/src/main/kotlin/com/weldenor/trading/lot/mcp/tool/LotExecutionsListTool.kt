/*
 * Exposes stored executions as an MCP tool. call reads five optional string filters and a limit
 * from the arguments, passes them to the data source, and returns the executions as a JSON array.
 * DEFAULT_LIMIT and MAX_LIMIT appear in the description text, in the schema's integer bounds and
 * in the bounds handed to optionalInt, so changing a constant keeps all three in step.
 */
package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpExecution
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * `lot_executions_list` – in der LOT-Datenbank gespeicherte Ausführungen (Fills), gefiltert nach
 * Trade, Konto, Symbol und Zeitraum.
 */
object LotExecutionsListTool : McpTool {

    /**
     * DEFAULT_LIMIT is passed to optionalInt as the value to use when the caller gives no limit.
     */
    const val DEFAULT_LIMIT = 50
    const val MAX_LIMIT = 500

    override val name = "lot_executions_list"

    override val description =
        "Listet die in der Lab-of-Trades-DATENBANK gespeicherten Ausführungen (Fills) mit " +
            "Zeitpunkt, Symbol, Menge, Preis, Kommission, Settlement, Konto und zugeordnetem " +
            "Trade samt Teil und Schritt. Filterbar nach Trade (UUID oder Name), Konto (Name oder " +
            "Broker-Kontonummer), Symbol und Zeitraum (from/to als ISO-Datum oder ISO-Zeitstempel; " +
            "ein Datum bei `to` schließt den ganzen Tag ein). Die Treffermenge ist auf " +
            "$DEFAULT_LIMIT Einträge begrenzt (max. $MAX_LIMIT, Parameter limit). Liest aus der " +
            "lokalen Datenbank und funktioniert auch ohne TWS-Verbindung."

    override val inputSchema: JsonObject = objectSchema {
        string("trade", "Nur Ausführungen dieses Trades — UUID oder Name (lot_trades_list).")
        string("account", "Nur Ausführungen dieses Kontos — Name oder Broker-Kontonummer (lot_accounts_list).")
        string("symbol", "Nur Ausführungen dieses Symbols (Lab-of-Trades-Notation).")
        string("from", "Frühester Zeitpunkt, z.B. `2026-01-15` oder `2026-01-15T14:30:00Z`.")
        string("to", "Spätester Zeitpunkt, z.B. `2026-01-31` (ganzer Tag) oder `2026-01-31T22:00:00Z`.")
        integer("limit", "Maximale Trefferzahl (Standard: $DEFAULT_LIMIT).", minimum = 1, maximum = MAX_LIMIT)
    }

    override suspend fun call(arguments: JsonObject): JsonElement {
        // The filters go on as the raw strings from the arguments; none of them, including the ISO
        // dates in from and to, is parsed or checked here.
        val executions = McpDataSource.require().executions(
            trade = arguments.optionalString("trade"),
            account = arguments.optionalString("account"),
            symbol = arguments.optionalString("symbol"),
            from = arguments.optionalString("from"),
            to = arguments.optionalString("to"),
            limit = arguments.optionalInt("limit", DEFAULT_LIMIT, min = 1, max = MAX_LIMIT),
        )
        // Encoded with a list serializer, so an empty result comes back as an empty JSON array
        // rather than an error.
        return resultJson.encodeToJsonElement(ListSerializer(McpExecution.serializer()), executions)
    }
}
