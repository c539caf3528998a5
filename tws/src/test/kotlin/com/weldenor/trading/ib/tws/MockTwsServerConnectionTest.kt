/*
 * Tests the TWS socket client against the project's MockTwsServer on loopback. Most tests pick a
 * free port and start a server with the start-API, managed-accounts and current-time handlers plus
 * any extra handlers. They wait until the port accepts, then open a connection with clientId 3
 * inside a timeout. The extra handlers either read the request id out of the raw request or replay
 * a fixed list of responses. Several of them send an answer meant for another request first, so
 * the tests check that each command keeps only the response matching its own request. One test
 * starts no server and expects a refused connection.
 */
package com.weldenor.trading.ib.tws

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsConnectionFailedException
import com.weldenor.trading.ib.tws.api.TwsSocketConnection
import com.weldenor.trading.ib.tws.api.command.CurrentTimeCommand
import com.weldenor.trading.ib.tws.api.command.GetExecutionsCommand
import com.weldenor.trading.ib.tws.api.command.GetFundamantalDataReportCommand
import com.weldenor.trading.ib.tws.api.command.ListenForPositionsCommand
import com.weldenor.trading.ib.tws.api.command.ManagedAccountsCommand
import com.weldenor.trading.ib.tws.api.command.MarketRuleCommand
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.response.ExecDetailsEndResponse
import com.weldenor.trading.ib.tws.api.response.ExecutionDetailsResponse
import com.weldenor.trading.ib.tws.api.response.FundamentalDataResponse
import com.weldenor.trading.ib.tws.api.response.MarketRuleResponse
import com.weldenor.trading.ib.tws.api.response.PositionEndResponse
import com.weldenor.trading.ib.tws.api.response.PositionResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.server.CurrentTimeServerCommand
import com.weldenor.trading.ib.tws.server.ManagedAccountsServerCommand
import com.weldenor.trading.ib.tws.server.MockTwsServer
import com.weldenor.trading.ib.tws.server.ServerCommandRegistry
import com.weldenor.trading.ib.tws.server.StartApiServerCommand
import com.weldenor.trading.ib.tws.server.TypedTwsServerCommand
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

/** The client against the project's MockTwsServer on loopback. */
class MockTwsServerConnectionTest {

    /**
     * Both the start-API and managed-accounts handlers get this list, and the handshake test
     * expects exactly this list back, in this order.
     */
    private val accounts = listOf("DU1111111", "DU2222222")

    /**
     * Binding port 0 lets the operating system choose a free port; the socket is closed at once so
     * the mock server can bind that port.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * The server accepts API versions 170 to 176 and hands out order ids from 7. Extra commands go
     * into the registry after the three default ones.
     */
    private suspend fun startServer(port: Int, vararg more: TypedTwsServerCommand<TwsRequest>): MockTwsServer {
        val server = MockTwsServer(
            port = port,
            supportedApiVersions = 170..176,
            commandRegistry = ServerCommandRegistry(
                listOf(
                    StartApiServerCommand(accounts, startingNextValidId = 7),
                    ManagedAccountsServerCommand(accounts),
                    CurrentTimeServerCommand(),
                    *more,
                )
            ),
        )
        // Per the comment below, start() returns before the port is bound, so connecting right
        // away could be refused.
        server.start()
        // start() binds in the background; wait until the port accepts.
        withTimeout(5.seconds) {
            // Each try opens and closes a plain socket, and runCatching turns a refused connect
            // into a failure. It retries every 20 ms; after 5 seconds the timeout fails the test.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) delay(20)
        }
        return server
    }

    @Test
    fun `handshake negotiates the highest common version and starts the API`() = runBlocking {
        val port = freePort()
        startServer(port).use {
            withTimeout(10.seconds) {
                TwsSocketConnection.use(port = port, clientId = 3) { connection ->
                    // client offers 170..183, server 170..176
                    assertEquals(176, connection.state!!.apiVersion)
                    assertTrue(connection.isConnected)
                    assertEquals(accounts, connection.executeCommand(ManagedAccountsCommand))
                    val twsTime = connection.executeCommand(CurrentTimeCommand)
                    val now = Clock.System.now()
                    // The window runs from 5 seconds before the local clock to the local clock
                    // itself. The local time is read after the server answered, so a server time
                    // later than now fails.
                    assertTrue(twsTime in now - 5.seconds..now, "TWS time $twsTime is not about $now")
                }
            }
        }
    }

    @Test
    fun `nothing listening is reported as a refused connection`() = runBlocking {
        val port = freePort()
        val failure = assertFailsWith<TwsConnectionFailedException> {
            // The port from freePort has already been closed, so nothing accepts on it.
            TwsSocketConnection.openAndStart("127.0.0.1", port, clientId = 1)
        }
        assertEquals(TwsConnectionFailedException.Reason.CONNECT_REFUSED, failure.reason)
    }

    /**
     * Answers the request with [messageId], which the mock receives unparsed (message id, NUL, raw fields:
     * version, request id, ...), with [answer] for its request id.
     */
    private fun rawCommand(messageId: Int, answer: (requestId: Int) -> List<TwsResponse>) =
        object : TypedTwsServerCommand<TwsRequest>(TwsRequest::class) {
            // Routing is by message id alone, so every request carrying that id reaches this
            // handler whatever its fields.
            override fun canHandle(request: TwsRequest) = request.messageId == messageId
            override fun handle(request: TwsRequest, state: TwsCommunicationState): Flow<TwsResponse> = flow {
                // Splitting on NUL puts the message id at index 0, the version at 1 and the
                // request id at 2. For raw fields "7", "3", "42", … the answer is built for
                // request id 42.
                answer(request.toString().split('\u0000')[2].toInt()).forEach { emit(it) }
            }
        }

    /**
     * Every field but requestId and execId is fixed, so the test can tell the returned executions
     * apart by execId alone.
     */
    private fun execution(requestId: Int, execId: String) = ExecutionDetailsResponse(
        mapOf(
            "requestId" to requestId, "orderId" to 12, "conId" to 265598, "symbol" to "AAPL", "secType" to "STK",
            "exchange" to "SMART", "currency" to "USD", "execId" to execId, "time" to "20260105-15:30:00",
            "account" to accounts[0], "side" to "BOT", "shares" to XBigNum(10), "price" to XBigNum(190),
            "permId" to 9001L, "clientId" to 3,
        )
    )

    @Test
    fun `executions asks only for its own execution details, not for a fill reported meanwhile`() = runBlocking {
        val port = freePort()
        // TWS reports a fill of the session's own order with request id -1 while the request runs
        val executions = rawCommand(7) { requestId ->
            listOf(execution(-1, "0001.live"), execution(requestId, "0001.asked"), ExecDetailsEndResponse(requestId))
        }
        // Message 7 is answered with the unsolicited fill, then the fill for the request, then the
        // end marker. Only "0001.asked" may come back, so the fill with request id -1 must be
        // dropped.
        startServer(port, executions).use {
            withTimeout(10.seconds) {
                TwsSocketConnection.use(port = port, clientId = 3) { connection ->
                    val found = connection.executeCommand(GetExecutionsCommand())
                    assertEquals(listOf("0001.asked"), found.map { it.excecution.execId })
                }
            }
        }
    }

    /**
     * A minimal snapshot with one CompanyName entry and an empty Issues element; the test compares
     * only the CoID values.
     */
    private fun report(company: String) =
        "<ReportSnapshot><CoIDs><CoID Type=\"CompanyName\">$company</CoID></CoIDs><Issues/></ReportSnapshot>"

    @Test
    fun `a fundamental data report is the one answering its own request`() = runBlocking {
        val port = freePort()
        // the report of another request (another contract) arrives first
        val reports = rawCommand(52) { requestId ->
            listOf(
                FundamentalDataResponse(requestId = requestId + 100, data = report("Microsoft Corp")),
                FundamentalDataResponse(requestId = requestId, data = report("Apple Inc")),
            )
        }
        // The report tagged requestId + 100 comes before the matching one, so taking the first
        // report received would give "Microsoft Corp".
        startServer(port, reports).use {
            withTimeout(10.seconds) {
                TwsSocketConnection.use(port = port, clientId = 3) { connection ->
                    val aapl = Contract(conId = 265598, symbol = "AAPL", secType = "STK", exchange = "SMART", currency = "USD")
                    val report = connection.executeCommand(GetFundamantalDataReportCommand(aapl))
                    // A single "Apple Inc" shows the report for the other request id was skipped
                    // and not merged in.
                    assertEquals(listOf("Apple Inc"), report.coIds.map { it.value })
                }
            }
        }
    }

    /** Answers every request of [messageId] with [responses]. */
    private fun answering(messageId: Int, vararg responses: TwsResponse) =
        object : TypedTwsServerCommand<TwsRequest>(TwsRequest::class) {
            override fun canHandle(request: TwsRequest) = request.messageId == messageId
            // asFlow replays the same responses for every matching request; with no responses
            // given, the request gets no answer at all.
            override fun handle(request: TwsRequest, state: TwsCommunicationState): Flow<TwsResponse> = responses.asFlow()
        }

    @Test
    fun `the positions flow starts with a snapshot each time it is collected`() = runBlocking {
        val port = freePort()
        val position = PositionResponse(
            version = 3, account = accounts[0], conId = 265598, symbol = "AAPL", secType = "STK", lastTradeDateOrContractMonth = null,
            strike = null, right = null, multiplier = null, exchange = "NASDAQ", currency = "USD", localSymbol = "AAPL",
            tradingClass = "NMS", position = XBigNum(10), avgCost = XBigNum(190),
        )
        // Message 61 is answered with one position and then the end marker. Message 64 gets the
        // empty handler, so such requests are accepted without a reply.
        startServer(port, answering(61, position, PositionEndResponse), answering(64)).use {
            withTimeout(10.seconds) {
                TwsSocketConnection.use(port = port, clientId = 3) { connection ->
                    val positions = connection.executeCommand(ListenForPositionsCommand)
                    // positions.first() is collected twice, and each collection must begin with an
                    // Initial snapshot holding conId 265598. A flow that gave its snapshot only to
                    // the first collector would fail on the second pass.
                    repeat(2) { assertEquals(listOf(265598), assertIs<ListenForPositionsCommand.Initial>(positions.first()).initial.map { it.conId }) }
                }
            }
        }
    }

    @Test
    fun `a market rule is the one asked for, not another answered meanwhile`() = runBlocking {
        val port = freePort()
        // Each rule has one increment starting at zero whose size equals the rule id, so the id
        // alone tells the rules apart.
        fun rule(id: Int) = MarketRuleResponse(id, listOf(MarketRuleResponse.PriceIncrement(XBigNum.ZERO, XBigNum(id))))
        // Rule 239 is sent before rule 26. MarketRuleCommand(26) must skip 239 and return 26.
        startServer(port, answering(91, rule(239), rule(26))).use {
            withTimeout(10.seconds) {
                TwsSocketConnection.use(port = port, clientId = 3) { connection ->
                    assertEquals(26, connection.executeCommand(MarketRuleCommand(26)).marketRuleId)
                }
            }
        }
    }
}
