/*
 * Turns one JSON-RPC text line into one answer line. handle parses the line and checks the
 * envelope, dispatch picks the method, and success or error wraps the result with the request's
 * id. Tools and resources are looked up by name and URI in maps built once at construction, while
 * the two list methods walk the constructor lists in their given order. Every exception other than
 * cancellation that escapes dispatch becomes an error answer rather than leaving handle.
 */
package com.weldenor.trading.lot.mcp.rpc

import com.weldenor.trading.lot.mcp.data.McpToolException
import com.weldenor.trading.lot.mcp.resource.McpResource
import com.weldenor.trading.lot.mcp.tool.McpTool
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mu.KotlinLogging

/**
 * JSON-RPC-2.0-Kern des MCP-Servers: nimmt eine MCP-Nachricht (eine Zeile) entgegen und liefert
 * die Antwortzeile, bei Notifications `null`.
 *
 * Fehler eines Tools ([McpToolException]) kommen als Tool-Ergebnis mit `isError = true` zurück,
 * damit das Modell sie lesen kann; Protokollfehler (unbekannte Methode, unbekanntes Tool,
 * fehlende Parameter, unlesbares JSON) als JSON-RPC-Fehler.
 */
class McpRequestHandler(
    private val tools: List<McpTool>,
    private val resources: List<McpResource>,
    private val instructions: String,
    private val serverVersion: String,
) {
    /**
     * associateBy keeps the last entry for a duplicate key, so with two tools of one name
     * tools/call reaches the later one while tools/list still shows both; the same holds for
     * resources by URI.
     */
    private val toolsByName = tools.associateBy { it.name }
    private val resourcesByUri = resources.associateBy { it.uri }

    /** Bearbeitet eine Nachricht; `null` heißt: keine Antwort senden. */
    suspend fun handle(line: String): String? {
        val message = try {
            Json.parseToJsonElement(line)
        } catch (e: SerializationException) {
            // No id can be read from unparsable text, so the error carries a JSON null id.
            return error(JsonNull, PARSE_ERROR, "Parse error: ${e.message}")
        }
        // Valid JSON that is not an object, such as an array or a bare number, is rejected with a
        // null id as well.
        val request = message as? JsonObject ?: return error(JsonNull, INVALID_REQUEST, "Invalid Request")
        val id = request["id"]
        // method counts only as a JSON string; a number or boolean there leaves it null.
        val method = (request["method"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // Without an id the message is a notification (or a stray response) and is never answered.
        if (id == null) return null
        // id is checked before method, so a message without an id gets no answer even when method
        // is missing, while one with an id but no method gets INVALID_REQUEST under that id.
        if (method == null) return error(id, INVALID_REQUEST, "Invalid Request: 'method' fehlt.")
        // Missing params, or params that are not an object (an array, say), are treated as an
        // empty object, so each method sees absent fields.
        val params = request["params"] as? JsonObject ?: JsonObject(emptyMap())
        return try {
            success(id, dispatch(method, params))
        } catch (e: RpcError) {
            error(id, e.code, e.message)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being answered as an
            // internal error; this catch must stay above the general Exception catch.
            throw e
        } catch (e: Exception) {
            logger.error(e) { "MCP-Anfrage '$method' fehlgeschlagen." }
            // Message fallback order: the exception's message, then its class's simple name, then
            // the fixed text when the class is anonymous and has no simple name.
            error(id, INTERNAL_ERROR, e.message ?: e::class.simpleName ?: "Internal error")
        }
    }

    /**
     * Returns only the result element; an unknown method throws RpcError, which handle turns into
     * a METHOD_NOT_FOUND answer.
     */
    private suspend fun dispatch(method: String, params: JsonObject): JsonElement = when (method) {
        "initialize" -> initialize(params)
        "ping" -> JsonObject(emptyMap())
        "tools/list" -> buildJsonObject {
            putJsonArray("tools") {
                tools.forEach { tool ->
                    addJsonObject {
                        put("name", tool.name)
                        put("description", tool.description)
                        put("inputSchema", tool.inputSchema)
                    }
                }
            }
        }
        "tools/call" -> callTool(params)
        "resources/list" -> buildJsonObject {
            putJsonArray("resources") {
                resources.forEach { resource ->
                    addJsonObject {
                        put("uri", resource.uri)
                        put("name", resource.name)
                        put("description", resource.description)
                        put("mimeType", resource.mimeType)
                    }
                }
            }
        }
        "resources/read" -> readResource(params)
        else -> throw RpcError(METHOD_NOT_FOUND, "Method not found: $method")
    }

    private fun initialize(params: JsonObject): JsonObject {
        // The client's version is echoed when it is one we speak; otherwise we answer with our
        // newest and the client decides whether to go on.
        val requested = params.string("protocolVersion")
        // Example: a requested "2025-03-26" is echoed unchanged, while "2099-01-01" or a missing
        // value yields "2025-06-18", the list's last entry.
        val version = requested?.takeIf { it in SUPPORTED_PROTOCOL_VERSIONS } ?: SUPPORTED_PROTOCOL_VERSIONS.last()
        return buildJsonObject {
            put("protocolVersion", version)
            putJsonObject("capabilities") {
                putJsonObject("tools") { put("listChanged", false) }
                putJsonObject("resources") {
                    put("subscribe", false)
                    put("listChanged", false)
                }
            }
            putJsonObject("serverInfo") {
                put("name", SERVER_NAME)
                put("title", SERVER_TITLE)
                put("version", serverVersion)
            }
            put("instructions", instructions)
        }
    }

    private suspend fun callTool(params: JsonObject): JsonObject {
        val name = params.string("name") ?: throw RpcError(INVALID_PARAMS, "Parameter 'name' fehlt.")
        // A missing or unknown tool name is a protocol error (INVALID_PARAMS), not a tool result
        // with isError.
        val tool = toolsByName[name] ?: throw RpcError(INVALID_PARAMS, "Unbekanntes Tool: $name")
        val arguments = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
        // Only McpToolException becomes an isError result; any other exception from tool.call
        // reaches handle and is answered as INTERNAL_ERROR.
        val (text, isError) = try {
            val result = tool.call(arguments)
            // A plain string result (the reference texts) is sent as is, anything else as JSON.
            val text = if (result is JsonPrimitive && result.isString) result.content else result.toString()
            text to false
        } catch (e: McpToolException) {
            (e.message ?: "Tool-Fehler.") to true
        }
        return buildJsonObject {
            putJsonArray("content") {
                addJsonObject {
                    put("type", "text")
                    put("text", text)
                }
            }
            put("isError", isError)
        }
    }

    private suspend fun readResource(params: JsonObject): JsonObject {
        val uri = params.string("uri") ?: throw RpcError(INVALID_PARAMS, "Parameter 'uri' fehlt.")
        val resource = resourcesByUri[uri] ?: throw RpcError(RESOURCE_NOT_FOUND, "Resource not found: $uri")
        val text = resource.read()
        return buildJsonObject {
            putJsonArray("contents") {
                addJsonObject {
                    put("uri", resource.uri)
                    put("mimeType", resource.mimeType)
                    put("text", text)
                }
            }
        }
    }

    /**
     * Yields null for an absent key, JSON null, a number or boolean, or a nested object or array.
     */
    private fun JsonObject.string(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun success(id: JsonElement, result: JsonElement): String = buildJsonObject {
        put("jsonrpc", "2.0")
        // id is put back as a JSON element, so a numeric id stays a number and a string id stays a
        // string.
        put("id", id)
        put("result", result)
    }.toString()

    private fun error(id: JsonElement, code: Int, message: String): String = buildJsonObject {
        put("jsonrpc", "2.0")
        put("id", id)
        putJsonObject("error") {
            put("code", code)
            put("message", message)
        }
    }.toString()

    /**
     * Carries the JSON-RPC error code from dispatch and its helpers to the catch in handle.
     */
    private class RpcError(val code: Int, override val message: String) : Exception(message)

    companion object {
        /** Oldest first; the last one is answered when the client asks for one we do not know. */
        val SUPPORTED_PROTOCOL_VERSIONS = listOf("2024-11-05", "2025-03-26", "2025-06-18")
        const val SERVER_NAME = "lab-of-trades"
        const val SERVER_TITLE = "Lab of Trades"

        // These are the JSON-RPC 2.0 reserved codes; -32002 lies in the range the standard leaves
        // for server-defined errors.
        const val PARSE_ERROR = -32700
        const val INVALID_REQUEST = -32600
        const val METHOD_NOT_FOUND = -32601
        const val INVALID_PARAMS = -32602
        const val INTERNAL_ERROR = -32603
        const val RESOURCE_NOT_FOUND = -32002

        private val logger = KotlinLogging.logger {}
    }
}
