/*
 * Provides the lot_trades_list tool, which lists trades filtered by state, strategy and name. It
 * reads optional state, strategy, name and limit arguments, rejects unknown states, passes the
 * filters to the data source and returns the matches as a plain JSON array. The input schema is
 * built once, when the object is initialized, from the same state list and limit constants that
 * call enforces.
 */
package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpToolException
import com.weldenor.trading.lot.mcp.data.McpTrade
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Listet Trades aus Lab of Trades – nach Status, Strategie und/oder
 * Namensmuster gefiltert.
 *
 * Antwort: nackte JSON-Liste (`ListSerializer(McpTrade.serializer())`).
 */
internal object LotTradesListTool : McpTool {

    // Muss vor inputSchema stehen: der Schema-Builder liest die Liste sofort.
    private val validStates = listOf("PLANNED", "ACTIVE", "ARCHIVED")

    override val name = "lot_trades_list"

    override val description =
        "Listet Trades aus Lab of Trades mit Name, Status, zugeordneter " +
            "Strategie sowie der Anzahl Ausführungen und Orders. Filterbar nach " +
            "Status, Strategie und Namensteil; die Treffermenge ist auf " +
            "$DEFAULT_LIMIT Einträge begrenzt (max. $MAX_LIMIT, Parameter limit). " +
            "Liest aus der lokalen Datenbank."

    override val inputSchema: JsonObject = objectSchema {
        string("state", "Nur Trades in diesem Status: ${validStates.joinToString()}.", validStates)
        string("strategy", "Nur Trades dieser Strategie — Name oder technischer Ident.")
        string("name", "Nur Trades, deren Name diesen Text enthält (Groß-/Kleinschreibung egal).")
        integer("limit", "Maximale Trefferzahl (Standard: $DEFAULT_LIMIT).", minimum = 1, maximum = MAX_LIMIT)
    }

    override suspend fun call(arguments: JsonObject): JsonElement {
        // Case is folded before the check, so "active" passes as ACTIVE; a blank or non-string
        // value yields null and means no state filter.
        val state = arguments.optionalString("state")?.uppercase()
        if (state != null && state !in validStates) {
            throw McpToolException(
                "Unbekannter Status '$state'. " +
                    "Erlaubt sind: ${validStates.joinToString()}.",
            )
        }
        // The limit is clamped rather than rejected: 1000 becomes 500, 0 becomes 1, and a missing
        // or non-integer value falls back to 50.
        val trades = McpDataSource.require().trades(
            state = state,
            strategy = arguments.optionalString("strategy"),
            nameFilter = arguments.optionalString("name"),
            limit = arguments.optionalInt("limit", DEFAULT_LIMIT, min = 1, max = MAX_LIMIT),
        )
        return resultJson.encodeToJsonElement(ListSerializer(McpTrade.serializer()), trades)
    }

    /**
     * Being const, these are inlined, so the description and schema above can use them although
     * they are declared later.
     */
    const val DEFAULT_LIMIT = 50
    const val MAX_LIMIT = 500
}
