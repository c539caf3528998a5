/*
 * Runs MCP tool calls end to end against the lot test database. Each test connects the database,
 * points the IPC token file property at a temporary path, installs AppMcpDataSource as
 * McpDataSource.impl and starts McpService. Teardown undoes these steps in reverse order. The call
 * helper waits for the token file and reads the port and secret from it. It then sends an AUTH
 * line and one JSON-RPC tools/call line over a loopback socket, and returns the response's result
 * object. A tool's payload is JSON text inside content[0].text, so text() parses it a second time.
 */
package com.weldenor.trading.lot.app.mcp

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.TradeState
import com.weldenor.trading.lot.mcp.McpService
import com.weldenor.trading.lot.mcp.data.McpDataSource
import com.weldenor.trading.lot.mcp.transport.IpcTokenFile
import io.ebean.DB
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
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** MCP tools/call over loopback, answered from the test database through AppMcpDataSource. */
class AppMcpDataSourceToolsTest {
    /**
     * Each test instance gets its own new temporary folder, and the file does not exist yet; call
     * polls until it appears.
     */
    private val tokenFile = Files.createTempDirectory("mcp").resolve("ipc-token")

    @BeforeTest
    fun start() {
        TestDatabases.connectLot()
        // Set before McpService.start below; call later reads the port and secret from this same
        // path.
        System.setProperty(IpcTokenFile.PATH_PROPERTY, tokenFile.toString())
        // Tools answer from this source. stop() resets it to null so nothing outlives the test.
        McpDataSource.impl = AppMcpDataSource
        runBlocking { McpService.start() }
    }

    @AfterTest
    fun stop() {
        runBlocking { McpService.stop() }
        McpDataSource.impl = null
        System.clearProperty(IpcTokenFile.PATH_PROPERTY)
        TestDatabases.disconnectLot()
    }

    private fun call(id: Int, tool: String, arguments: String): JsonObject {
        // Polls every 20 ms for up to 10 s; if the file never appears, readText below throws.
        val deadline = System.currentTimeMillis() + 10_000
        while (!tokenFile.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // With limit 2, "4711:a:b" gives port "4711" and secret "a:b", so a colon inside the
        // secret is kept.
        val (port, secret) = tokenFile.readText().split(":", limit = 2)
        Socket("127.0.0.1", port.toInt()).use { socket ->
            socket.soTimeout = 10_000
            val reader: BufferedReader = socket.getInputStream().bufferedReader()
            val writer: Writer = socket.getOutputStream().bufferedWriter()
            writer.write("AUTH $secret\n")
            // The tool name and arguments are spliced in unescaped, so arguments must already be a
            // JSON object literal.
            writer.write("""{"jsonrpc":"2.0","id":$id,"method":"tools/call","params":{"name":"$tool","arguments":$arguments}}""" + "\n")
            writer.flush()
            // The server answers the AUTH line with "OK" before the JSON-RPC response, so the two
            // lines are read in that order.
            assertEquals("OK", reader.readLine())
            // A response without a result object fails here with a NullPointerException.
            return Json.parseToJsonElement(reader.readLine()).jsonObject["result"]!!.jsonObject
        }
    }

    private fun JsonObject.text() = Json.parseToJsonElement(this["content"]!!.jsonArray[0].jsonObject["text"]!!.jsonPrimitive.content)

    @Test
    fun `accounts and a trade are read from the database`() {
        val account = AccountDB()
        account.setName("IB  U1234567")
        account.setAccountNbr("U1234567")
        account.setBaseCurrency("EUR")
        account.setDemo(true)
        DB.save(account)
        val trade = TradeDB()
        trade.name = "SPX iron condor"
        trade.setState(TradeState.ACTIVE)
        DB.save(trade)

        val accounts = call(1, "lot_accounts_list", "{}")
        assertFalse(accounts["isError"]!!.jsonPrimitive.boolean)
        val first = accounts.text().jsonArray.single().jsonObject
        assertEquals("U1234567", first["accountNumber"]!!.jsonPrimitive.content)
        assertEquals("EUR", first["baseCurrency"]!!.jsonPrimitive.content)

        // The stored name is "SPX iron condor"; this lookup in lower case passes only if the tool
        // matches names regardless of case.
        val detail = call(2, "lot_trades_get", """{"trade":"spx iron condor"}""")
        assertFalse(detail["isError"]!!.jsonPrimitive.boolean)
        val json = detail.text().jsonObject
        // The uuid is read from the saved entity, so it is compared against the value the database
        // round trip assigned.
        assertEquals(trade.getUuid().toString(), json["uuid"]!!.jsonPrimitive.content)
        assertEquals("ACTIVE", json["state"]!!.jsonPrimitive.content)
        assertEquals(0, json["executions"]!!.jsonArray.size)
        // no executions: no P&L, the reason instead
        assertTrue("pnlNotCalculable" in json)
    }

    @Test
    fun `an unknown trade is a tool error`() {
        // An unknown trade comes back as a result with isError true, not as a JSON-RPC error; call
        // would fail without a result object.
        val result = call(1, "lot_trades_get", """{"trade":"no such trade"}""")
        assertTrue(result["isError"]!!.jsonPrimitive.boolean)
    }
}
