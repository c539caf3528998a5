package com.weldenor.trading.lot.mcp.tool

import com.weldenor.trading.lot.mcp.resource.McpResource
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Spiegel-Tool für eine MCP-Ressource.
 *
 * Liefert wortgleich den Inhalt von [resource] — denselben Text, den
 * `resources/read` auf die Ressourcen-URI liefert. Es gibt also genau
 * eine Datenquelle ([McpResource.read]).
 */
internal class McpResourceTool(private val resource: McpResource) : McpTool {

    /**
     * Name, description and content all derive from the wrapped resource, so two resources sharing
     * a toolName would yield two tools with the same name.
     */
    override val name = resource.toolName

    override val description =
        "Liefert wortgleich den Inhalt der MCP-Ressource `${resource.uri}` " +
            "(Ressourcenname `${resource.name}`) als Text — identisch zu " +
            "`resources/read` auf diese URI. Nutze dieses Tool, wenn die " +
            "Ressource nicht bereits als Anhang im Kontext liegt. " +
            "Inhalt: ${resource.description}"

    /**
     * The schema allows no properties, and call ignores arguments entirely.
     */
    override val inputSchema: JsonObject = objectSchema { /* keine Parameter */ }

    /**
     * The result is one JSON string, not parsed JSON, even if the resource text is itself JSON.
     */
    override suspend fun call(arguments: JsonObject): JsonElement =
        JsonPrimitive(resource.read())
}
