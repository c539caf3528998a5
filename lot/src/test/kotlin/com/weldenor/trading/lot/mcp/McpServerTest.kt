/*
 * Starts McpService with its token-file path redirected to a temporary file and no McpDataSource.
 * It then talks to the service the way an adapter does: it reads the port and secret from the
 * token file, opens a loopback socket and sends an AUTH line. After that, each JSON-RPC message
 * travels as one line. The tests cover a refused token, the initialize, tools/list and tools/call
 * sequence, and how tool failures differ from protocol faults.
 */
package com.weldenor.trading.lot.mcp

import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.transport.IpcTokenFile
import java.io.BufferedReader
import java.io.Writer
import java.net.Socket
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The MCP server over loopback, as the MCP adapter sees it: token file, AUTH, JSON-RPC lines. */
class McpServerTest {
    private val tokenFile = Files.createTempDirectory("mcp").resolve("ipc-token")

    /**
     * request sends one line and blocks for exactly one reply line. A message that gets no reply
     * must go through send, or the read waits until the socket timeout.
     */
    private class Client(val socket: Socket) {
        val reader: BufferedReader = socket.getInputStream().bufferedReader()
        val writer: Writer = socket.getOutputStream().bufferedWriter()
        fun send(line: String) = writer.run { write(line + "\n"); flush() }
        fun request(json: String): JsonObject {
            send(json)
            return Json.parseToJsonElement(reader.readLine()).jsonObject
        }
    }

    @BeforeTest
    fun start() {
        // The property is set before McpService.start so that the service writes its token file at
        // this temporary path.
        System.setProperty(IpcTokenFile.PATH_PROPERTY, tokenFile.toString())
        // With no data source, a data tool such as lot_accounts_list answers with a tool error.
        McpDataSource.impl = null
        runBlocking { McpService.start() }
    }

    @AfterTest
    fun stop() {
        runBlocking { McpService.stop() }
        System.clearProperty(IpcTokenFile.PATH_PROPERTY)
    }

    private fun connect(token: String? = null): Client {
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 seconds for the service to write the token file; if the file never
        // appears, readText below throws.
        while (!tokenFile.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The file holds port:secret. limit = 2 splits at the first colon only, so a secret that
        // contains a colon stays whole.
        val (port, secret) = tokenFile.readText().split(":", limit = 2)
        // The 10-second read timeout makes a missing reply fail the test instead of blocking it.
        val client = Client(Socket("127.0.0.1", port.toInt()).apply { soTimeout = 10_000 })
        client.send("AUTH ${token ?: secret}")
        return client
    }

    @Test
    fun `a wrong token is refused and the connection closed`() {
        val client = connect(token = "wrong")
        assertEquals("ERR", client.reader.readLine())
        // After ERR the server closes the connection, so the next read returns end of stream.
        assertNull(client.reader.readLine())
    }

    @Test
    fun `initialize, tools list and a reference tool call`() {
        val client = connect()
        assertEquals("OK", client.reader.readLine())

        val init = client.request(
            """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-06-18",""" +
                """"capabilities":{},"clientInfo":{"name":"test","version":"1"}}}""",
        )["result"]!!.jsonObject
        assertEquals("2025-06-18", init["protocolVersion"]!!.jsonPrimitive.content)
        assertTrue("tools" in init["capabilities"]!!.jsonObject)

        // The notification gets no reply: the next line read answers the tools/list request.
        client.send("""{"jsonrpc":"2.0","method":"notifications/initialized"}""")
        val list = client.request("""{"jsonrpc":"2.0","id":2,"method":"tools/list"}""")
        assertEquals(2, list["id"]!!.jsonPrimitive.int)
        val names = list["result"]!!.jsonObject["tools"]!!.jsonArray.map { it.jsonObject["name"]!!.jsonPrimitive.content }
        assertEquals(15, names.size)
        assertTrue(names.containsAll(listOf("tws_create_order", "lot_options_get_prices", "lot_executions_list", "lot_reference_order_syntax")))

        // No McpDataSource is set in this test, so the reference tool (a shipped resource) is called.
        val call = client.request(
            """{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"lot_reference_symbol_notation","arguments":{}}}""",
        )["result"]!!.jsonObject
        assertFalse(call["isError"]!!.jsonPrimitive.boolean)
        val expected = javaClass.classLoader.getResource("com/weldenor/trading/lot/mcp/resource/symbol-notation.md")!!.readText()
        // The reference tool returns the shipped markdown resource verbatim as its first content
        // item.
        assertEquals(expected, call["content"]!!.jsonArray[0].jsonObject["text"]!!.jsonPrimitive.content)
    }

    @Test
    fun `tool failures come back as tool errors, protocol faults as JSON-RPC errors`() {
        val client = connect()
        assertEquals("OK", client.reader.readLine())

        val notStarted = client.request(
            """{"jsonrpc":"2.0","id":1,"method":"tools/call","params":{"name":"lot_accounts_list"}}""",
        )["result"]!!.jsonObject
        // A failing tool still gets a JSON-RPC result, flagged with isError, not a JSON-RPC error.
        assertTrue(notStarted["isError"]!!.jsonPrimitive.boolean)

        val unknownTool = client.request("""{"jsonrpc":"2.0","id":2,"method":"tools/call","params":{"name":"nope"}}""")
        // These are the standard JSON-RPC 2.0 codes: -32602 invalid params for an unknown tool
        // name, -32601 method not found, and -32700 parse error for the line that is not JSON.
        assertEquals(-32602, unknownTool["error"]!!.jsonObject["code"]!!.jsonPrimitive.int)
        val unknownMethod = client.request("""{"jsonrpc":"2.0","id":3,"method":"nope"}""")
        assertEquals(-32601, unknownMethod["error"]!!.jsonObject["code"]!!.jsonPrimitive.int)
        val garbage = client.request("{not json")
        assertEquals(-32700, garbage["error"]!!.jsonObject["code"]!!.jsonPrimitive.int)
    }
}
