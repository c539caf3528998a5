package com.weldenor.trading.lot.mcp.tool

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Ein MCP-Tool: Name, Beschreibung, JSON-Schema der Eingabe und der
 * Ausführungspfad. [call] liefert ein JSON-Ergebnis; Fehler signalisiert es
 * über [com.weldenor.trading.lot.mcp.data.McpToolException].
 */
interface McpTool {
    val name: String
    val description: String
    val inputSchema: JsonObject
    /**
     * Arguments are the raw client object; implementations read it through the tolerant accessors
     * in McpToolKt.
     */
    suspend fun call(arguments: JsonObject): JsonElement
}
