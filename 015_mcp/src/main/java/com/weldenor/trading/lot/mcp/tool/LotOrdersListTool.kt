/*
 * Exposes the orders stored in the LOT database as an MCP tool. The object supplies a name, a
 * German description and a JSON input schema built with objectSchema. Its call method checks the
 * status argument, then passes the trade, account, status and limit filters to the data source's
 * dbOrders and encodes the returned list with resultJson. The schema's status enum and the check
 * in call both read validStatuses, so editing that list changes both. DEFAULT_LIMIT and MAX_LIMIT
 * feed the description text, the schema bounds and the limit read in call.
 */
package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpDbOrder
import com.weldenor.trading.lot.mcp.data.McpToolException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * `lot_orders_list` – in der LOT-Datenbank gespeicherte Orders einsehen
 * (Status OPEN/FILLED/CANCELED, jeweils samt Zeitstempel, Broker-Konto und
 * Trade-Zuordnung).
 */
object LotOrdersListTool : McpTool {

    /**
     * Used when the caller sends no limit, and also written into the description and schema text,
     * so the advertised default always follows this value.
     */
    const val DEFAULT_LIMIT = 50
    /**
     * Used both as the schema maximum and as the max handed to optionalInt in call, so the two
     * bounds stay equal.
     */
    const val MAX_LIMIT = 500

    /**
     * Kept in uppercase because call uppercases the incoming status before comparing against this
     * list.
     */
    private val validStatuses = listOf("OPEN", "FILLED", "CANCELED")

    override val name = "lot_orders_list"

    override val description = buildString {
        append(
            "Listet die in der Lab-of-Trades-DATENBANK gespeicherten Orders: das sind " +
                "die Orders, die LOT selbst platziert hat — in der Regel einem Trade zugeordnet, " +
                "vereinzelt auch ohne Zuordnung (Korrektur-/Abgleich-Orders). Das ist NICHT das " +
                "Orderbuch der TWS — direkt in der TWS angelegte Orders (auch die von " +
                "tws_create_order vorbereiteten) erscheinen hier nicht, und den Live-Zustand einer " +
                "Order beim Broker kann dieser Server überhaupt nicht abfragen; verbindlich für " +
                "die Frage, ob eine Order gerade im Markt liegt, ist allein die TWS. Je Order " +
                "kommen die Textdarstellung in der LOT-Order-Syntax, der von LOT protokollierte " +
                "Status (`OPEN` = weder Ausführung noch Storno verzeichnet, `FILLED`, `CANCELED`) " +
                "samt Zeitstempeln, die Broker-Kontonummer und der zugeordnete Trade. "
        )
        append(
            "Filterbar nach Trade (UUID oder Name), Konto und Status; die Treffermenge ist auf " +
                "$DEFAULT_LIMIT Einträge begrenzt (max. $MAX_LIMIT, Parameter limit). Funktioniert " +
                "auch ohne TWS-Verbindung."
        )
    }

    override val inputSchema: JsonObject = objectSchema {
        string(
            "trade",
            description = "Nur Orders dieses Trades — UUID oder Name (lot_trades_list)."
        )
        string(
            "account",
            description = "Nur Orders dieses Kontos — Name oder Broker-Kontonummer (lot_accounts_list)."
        )
        string(
            "status",
            description = "Nur Orders in diesem Status: ${validStatuses.joinToString()}.",
            enum = validStatuses
        )
        integer(
            "limit",
            description = "Maximale Trefferzahl (Standard: $DEFAULT_LIMIT).",
            minimum = 1,
            maximum = MAX_LIMIT
        )
    }

    override suspend fun call(arguments: JsonObject): JsonElement {
        // Uppercasing first lets a value like "filled" pass the check and reach dbOrders as
        // "FILLED"; an absent status stays null and is passed on as null.
        val status = arguments.optionalString("status")?.uppercase()
        // Runs before McpDataSource.require(), so an unknown status fails with the allowed values
        // listed and never reaches the data source.
        if (status != null && status !in validStatuses) {
            throw McpToolException(
                "Unbekannter Status '$status'. Erlaubt sind: ${validStatuses.joinToString()}."
            )
        }
        val source = McpDataSource.require()
        val orders = source.dbOrders(
            trade = arguments.optionalString("trade"),
            account = arguments.optionalString("account"),
            status = status,
            limit = arguments.optionalInt("limit", DEFAULT_LIMIT, min = 1, max = MAX_LIMIT)
        )
        // A ListSerializer over McpDbOrder makes the result a JSON array, so an empty result
        // encodes as [].
        return resultJson.encodeToJsonElement(ListSerializer(McpDbOrder.serializer()), orders)
    }
}
