/*
 * Serves a fixed JSON body from a JDK HttpServer on a free loopback port. The handler records the
 * Authorization header of each request. Each test sets answer before it calls
 * FolioButlerClient.getFolios, then checks the parsed folio or expects a failure.
 */
package com.weldenor.trading.lot.egs

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.LocalDate
import java.net.InetSocketAddress
import kotlin.io.encoding.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFails

class FolioButlerClientTest {
    /**
     * Port 0 picks a free port; a backlog of 0 leaves the backlog at the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var answer = ""
    private var authorization: String? = null

    init {
        server.createContext("/api/v1/folios") { exchange ->
            authorization = exchange.requestHeaders.getFirst("Authorization")
            val bytes = answer.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The content length is the byte count of the body, not its character count.
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun client() = FolioButlerClient("key-1", "http://127.0.0.1:${server.address.port}")

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun `reads the folios of a portfolio answer`() = runTest {
        // The extra field is not part of the expected folio; the test requires it to be ignored,
        // not rejected.
        answer = """
            {"data": {"Titan": {"ib_sync": true, "ib_account": "U1", "lastclose": "2025-03-14", "uptodate": true,
              "positions": {"AAPL_STK_USD": {"amount": 10, "strategy_id": 7, "idealpercentage": 5.0, "signalprice": 200.5}},
              "orders": {"MSFT_STK_USD": {"amount": -3, "ordertype": "LMT", "limitPrice": 410.0, "lastprice": 405.0}},
              "extra": 1}}}
        """.trimIndent()

        val folio = client().use { it.getFolios() }.data.getValue("Titan")

        // The header carries "Bearer " followed by the Base64 of the key.
        assertEquals("Bearer " + Base64.encode("key-1".toByteArray()), authorization)
        assertEquals(LocalDate(2025, 3, 14), folio.lastclose)
        assertEquals("U1", folio.ibAccount)
        assertEquals(7, folio.positions.getValue("AAPL_STK_USD").strategyId)
        assertEquals(200.5, folio.positions.getValue("AAPL_STK_USD").signalPrice)
        val order = folio.orders.getValue("MSFT_STK_USD")
        // The JSON integer -3 is read into a Double amount.
        assertEquals(-3.0, order.amount)
        assertEquals("LMT", order.orderType)
        assertEquals(405.0, order.lastPrice)
    }

    @Test
    fun `fails on an answer that does not parse`() = runTest {
        // The folio has positions but lacks the other fields that the first answer carries, and
        // assertFails accepts any exception thrown while reading it.
        answer = """{"data": {"Titan": {"positions": {}}}}"""

        assertFails { client().use { it.getFolios() } }
    }
}
