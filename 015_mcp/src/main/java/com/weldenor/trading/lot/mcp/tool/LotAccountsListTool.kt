/*
 * Exposes the stored accounts as an MCP tool that takes no arguments. call serializes the list
 * from McpDataSource.require().accounts() with resultJson into a JSON array of McpAccount.
 */
package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.data.McpAccount
import com.weldenor.trading.lot.mcp.data.McpDataSource
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Listet die in Lab of Trades gepflegten Konten — Name, Broker-Kontonummer,
 * Basiswährung, Demo/Live.
 */
object LotAccountsListTool : McpTool {

    override val name = "lot_accounts_list"

    override val description =
        "Listet die in Lab of Trades gepflegten Konten mit Name, Broker-Kontonummer, " +
        "Basiswährung und Demo-/Live-Kennzeichen. Nützlich, um die Kontonummer für " +
        "tws_positions_list zu ermitteln. Liest aus der lokalen Datenbank und funktioniert " +
        "auch ohne TWS-Verbindung."

    /**
     * The schema is built from an empty block, so it declares no properties.
     */
    override val inputSchema: JsonObject = objectSchema {
        // keine Eingaben
    }

    /**
     * arguments is never read, so any fields a client sends have no effect on the result.
     */
    override suspend fun call(arguments: JsonObject): JsonElement =
        resultJson.encodeToJsonElement(
            ListSerializer(McpAccount.serializer()),
            McpDataSource.require().accounts(),
        )
}
