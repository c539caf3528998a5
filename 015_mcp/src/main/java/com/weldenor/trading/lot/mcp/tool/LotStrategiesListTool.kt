/*
 * Lists the strategies stored in the local database as an MCP tool with a single boolean input.
 * Its call method reads includeArchived, passes it to the data source's strategies, and encodes
 * the returned list as a JSON array of McpStrategy.
 */
package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.data.McpStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** `lot_strategies_list` – Strategien mit Beschreibung und Anzahl der Trades. */
object LotStrategiesListTool : McpTool {

    override val name = "lot_strategies_list"

    override val description =
        "Listet die in Lab of Trades angelegten Strategien mit Name, technischem Ident, " +
            "Beschreibung und der Anzahl zugeordneter Trades. Archivierte Strategien sind " +
            "standardmäßig ausgeblendet. Liest aus der lokalen Datenbank."

    override val inputSchema: JsonObject = objectSchema {
        boolean(
            "includeArchived",
            description = "true, um archivierte Strategien mitzuliefern (Standard: false)."
        )
    }

    override suspend fun call(arguments: JsonObject): JsonElement {
        // Defaulting to false keeps archived strategies out when the argument is omitted, matching
        // what the description and schema tell the client.
        val includeArchived = arguments.optionalBoolean("includeArchived", default = false)
        val source = McpDataSource.require()
        val strategies = source.strategies(includeArchived)
        return resultJson.encodeToJsonElement(ListSerializer(McpStrategy.serializer()), strategies)
    }
}
