/*
 * Returns one trade in full from the database as an MCP tool. The only input is trade, either a
 * UUID or a name. Its call method insists on that argument, obtains the data source, resolves the
 * trade through tradeDetail and encodes the single McpTradeDetail with resultJson. Matching the
 * name and checking that it is unique happen in tradeDetail; this object only checks that the
 * argument is present.
 */
package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpToolException
import com.weldenor.trading.lot.mcp.data.McpTradeDetail
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * `lot_trades_get` – ein einzelner Trade mit Ausführungen, Orders, offenen
 * Positionen und realisierten PnL.
 */
object LotTradesGetTool : McpTool {

    override val name = "lot_trades_get"

    override val description =
        "Liefert einen einzelnen Trade aus der Lab-of-Trades-DATENBANK vollständig: " +
            "Stammdaten (Status, Strategie, Beschreibung, Referenz), alle Ausführungen " +
            "chronologisch, die von LOT zu diesem Trade gespeicherten Orders (der DB-Bestand — " +
            "nicht das TWS-Orderbuch, siehe lot_orders_list), die offenen Positionen des Trades " +
            "(FIFO über die Ausführungen) sowie realisierte PnL-Kennzahlen in der Systemwährung " +
            "der App. Die PnL enthält KEINE unrealisierten Anteile offener Positionen — aktuelle " +
            "Preise dafür liefert lot_contracts_get_prices. Der Trade wird über UUID " +
            "oder Namen angesprochen (Kandidaten liefert lot_trades_list). Funktioniert auch " +
            "ohne TWS-Verbindung."

    /**
     * The schema marks trade as required for clients, but nothing in this object enforces the
     * schema, so call repeats the check.
     */
    override val inputSchema: JsonObject = objectSchema(required = listOf("trade")) {
        string(
            "trade",
            description =
                "UUID oder Name des Trades (Name case-insensitive, muss eindeutig sein). " +
                    "Verfügbare Trades liefert lot_trades_list."
        )
    }

    override suspend fun call(arguments: JsonObject): JsonElement {
        // A null from optionalString becomes an McpToolException that names the expected forms and
        // points to lot_trades_list, before the data source is touched.
        val trade = arguments.optionalString("trade")
            ?: throw McpToolException(
                "Parameter 'trade' fehlt. Erwartet wird die UUID oder der Name eines Trades; " +
                    "Kandidaten liefert lot_trades_list."
            )
        val source = McpDataSource.require()
        // The raw string goes to tradeDetail unchanged, with no trimming or case folding here.
        val detail = source.tradeDetail(trade)
        return resultJson.encodeToJsonElement(McpTradeDetail.serializer(), detail)
    }
}
