/*
 * Serves the database view of open positions as an MCP tool. Its call method reads the optional
 * account and symbol filters, hands them unchanged to the data source's dbPositions, and encodes
 * the single McpDbPositions result with resultJson. No argument is validated in this object, and
 * any matching on account name or symbol text is left to dbPositions.
 */
package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpDbPositions
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * `lot_positions_list` – die offenen Positionen aus Sicht der LOT-Datenbank
 * (FIFO über gespeicherte Ausführungen). Gegenstück zu `tws_positions_list`,
 * das den Live-Bestand beim Broker liefert.
 */
object LotPositionsListTool : McpTool {

    override val name = "lot_positions_list"

    override val description =
        "Listet die offenen Positionen aus dem DATENBANK-Bestand von Lab of Trades: eine " +
            "FIFO-Rechnung über alle gespeicherten Ausführungen, je Konto getrennt und je Symbol " +
            "aggregiert (Netto-Menge, gewichteter Einstiegspreis, offene FIFO-Lots). Das ist der " +
            "Stand, wie LOT ihn aus den zugeordneten Ausführungen kennt — NICHT der Live-Bestand " +
            "beim Broker; den liefert tws_positions_list, und Abweichungen zwischen beiden sind " +
            "ein Hinweis auf fehlende oder falsch zugeordnete Ausführungen. Filterbar nach Konto " +
            "(Name oder Broker-Kontonummer) und Symbol-Teilstring. Liest aus der lokalen " +
            "Datenbank und funktioniert auch ohne TWS-Verbindung."

    /**
     * objectSchema is called without a required list, so both filters are optional and an empty
     * arguments object is a valid call.
     */
    override val inputSchema: JsonObject = objectSchema {
        string(
            "account",
            description = "Nur Positionen dieses Kontos — Name oder Broker-Kontonummer (lot_accounts_list)."
        )
        string(
            "symbol",
            description = "Nur Symbole, die diesen Text enthalten (Groß-/Kleinschreibung egal), z.B. `SPX`."
        )
    }

    override suspend fun call(arguments: JsonObject): JsonElement {
        val source = McpDataSource.require()
        val positions = source.dbPositions(
            account = arguments.optionalString("account"),
            symbol = arguments.optionalString("symbol")
        )
        // Unlike the list tools, the result is a single McpDbPositions object encoded with its own
        // serializer rather than a JSON array.
        return resultJson.encodeToJsonElement(McpDbPositions.serializer(), positions)
    }
}
