package com.weldenor.trading.ib.tws.server.standin

// For stubs/twsserver/src/test/kotlin (the module that has both the stand-in and the tws module).

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.SessionPhase
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.request.PlaceOrderRequest
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.server.MockTwsServer
import com.weldenor.trading.ib.tws.server.ServerCommandRegistry
import com.weldenor.trading.ib.tws.session.TwsSession
import com.weldenor.trading.ib.tws.test.server.command.TwsServerCommand
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.LocalDate

/**
 * The program's own session (a TwsSession with the TwsContractManager catalog, as SessionFactory
 * builds it) against the TWS stand-in: connect, positions, a limit order at the price fills and
 * changes the position, a limit order below stays open and is cancelled, an order placed into a filled
 * OCA group is cancelled, an unknown contract fails, and a lost connection comes back.
 */
class ProgramSessionStandInTest {

    private val account = "DU1234567"
    private val book = StandInState(account = account).apply {
        setPrice("AAPL", XBigNum(190))
        setPrice("SPX", XBigNum(6000), "IND") // its ES future answers the session's broker-link probe
        positions[find(null, "AAPL", "STK").single().conId] =
            Position(find(null, "AAPL", "STK").single(), XBigNum(100), XBigNum(150))
    }
    private val port = ServerSocket(0).use { it.localPort }
    private var standIn = TwsStandIn(book, port).start()
    private val session = TwsSession("127.0.0.1", port, clientId = 11, catalogFactory = ::TwsContractManager)

    @AfterTest
    fun stop() {
        session.close()
        standIn.close()
    }

    private fun connected(block: suspend () -> Unit) = runBlocking {
        withTimeout(60.seconds) {
            session.connect()
            assertEquals(SessionPhase.Ready, session.phase.value)
            block()
        }
    }

    private suspend fun aaplPosition(): XBigNum? =
        assertNotNull(session.portfolio).getPositions(account).singleOrNull { it.contract.symbol == "AAPL" }?.size

    @Test
    fun `connect reports the account and its positions`() = connected {
        assertEquals(listOf(account), session.accounts.value.map { it.number })
        assertEquals(XBigNum(100), aaplPosition())
    }

    @Test
    fun `a limit order through the price fills and changes the position`() = connected {
        val orders = assertNotNull(session.orders)
        val buy = Order(Stock("AAPL"), XBigNum(10), OrderType.Limit(XBigNum(200)))

        val placed = orders.place(OrderTree.Single(buy), account, transmit = true)
        val active = placed.active.values.single()
        val filled = withTimeout(10.seconds) {
            orders.stateChanges.first { it is OrderState.Filled && orders.belongsTo(it.brokerId, active.brokerId) }
        }

        assertIs<OrderState.Filled>(filled)
        assertEquals(XBigNum(110), aaplPosition())
    }

    @Test
    fun `a limit order below the price stays open and is cancelled`() = connected {
        val orders = assertNotNull(session.orders)
        val placed = orders.place(OrderTree.Single(Order(Stock("AAPL"), XBigNum(10), OrderType.Limit(XBigNum(100)))), account)
        val active = placed.active.values.single()
        assertTrue(!orders.currentState(active).isTerminal(), "still working")

        orders.cancel(active)

        assertIs<OrderState.Cancelled>(withTimeout(10.seconds) { orders.currentState(active).takeIf { it.isTerminal() } ?: orders.stateChanges.first { it is OrderState.Cancelled } })
        assertEquals(XBigNum(100), aaplPosition())
    }

    @Test
    fun `an order placed into an OCA group of which a member filled is cancelled at once`() = connected {
        val orders = assertNotNull(session.orders)
        // As Magic Mahomes sends its butterflies: one OCA group, each order transmitted in turn; both at or
        // through the price, so the first fills and the second comes into a filled group.
        val first = Order(Stock("AAPL"), XBigNum(10), OrderType.Limit(XBigNum(200)))
        val second = Order(Stock("AAPL"), XBigNum(10), OrderType.Limit(XBigNum(195)))
        val placed = orders.place(OrderTree.oca(first, second), account, transmit = true)

        var state: OrderState = assertNotNull(placed.active[second])
        while (!state.isTerminal()) { delay(100); state = orders.currentState(state) }
        assertIs<OrderState.Cancelled>(state)
        assertEquals(XBigNum(110), aaplPosition())
    }

    @Test
    fun `of a parent with two children only the last child transmits, so nothing goes live before the tree is whole`() {
        // the stand-in's handlers behind a server that keeps the orders it receives
        val handlers = TwsStandIn(book, port).also { standIn.close(); standIn = it }.registry
        val received = CopyOnWriteArrayList<PlaceOrderRequest>()
        val recording = object : TwsServerCommand<TwsRequest> {
            override val requestType = TwsRequest::class
            override fun handle(request: TwsRequest, state: TwsCommunicationState): Flow<TwsResponse> =
                handlers.handle(request.also { if (it is PlaceOrderRequest) received += it }, state)
        }
        MockTwsServer(port = port, commandRegistry = ServerCommandRegistry(listOf(recording))).apply { start() }.use {
            connected {
                // an entry below the price with its stop loss and its exit, as children without an OCA group
                val entry = Order(Stock("AAPL"), XBigNum(10), OrderType.Limit(XBigNum(180)))
                val stop = Order(Stock("AAPL"), XBigNum(-10), OrderType.Stop(XBigNum(170)))
                val exit = Order(Stock("AAPL"), XBigNum(-10), OrderType.Limit(XBigNum(220)))
                val tree = OrderTree.Single(entry, listOf(OrderTree.Single(stop), OrderTree.Single(exit)))
                assertNotNull(session.orders).place(tree, account, transmit = true)

                withTimeout(10.seconds) { while (received.size < 3) delay(20) }
                val parentId = received.first().requestId
                assertEquals(listOf(0, parentId, parentId), received.map { it.parentId })
                assertEquals(listOf(false, false, true), received.map { it.transmit })
            }
        }
    }

    @Test
    fun `a combo order goes to the account it is placed for, not to the default one`() = connected {
        val orders = assertNotNull(session.orders)
        // a call spread of AAPL from the stand-in's own chain, bid far below the market so that it rests
        val aapl = book.find(null, "AAPL", "STK").single()
        val expiry = book.optionClasses(aapl).getValue("AAPL").first()
        val (lower, upper) = book.chainStrikes(aapl, expiry).filter { it >= XBigNum(190) }.take(2)
        fun call(strike: XBigNum) = Option(Stock("AAPL"), LocalDate.parse(expiry, LocalDate.Formats.ISO_BASIC), strike, Right.CALL)
        val spread = Order(listOf(Leg(1, call(lower)), Leg(-1, call(upper))), XBigNum(1), OrderType.Limit(XBigNum("0.01")))

        // an account this TWS does not manage: TWS refuses the order rather than booking it on its own account
        orders.place(OrderTree.Single(spread), "DU7654321", transmit = true)

        val (_, open) = orders.fetchOpen(null)
        assertTrue(open.orders.none { it.legs.size == 2 }, "open orders: ${open.orders}")
    }

    @Test
    fun `an order TWS rejects is reported as rejected`() = connected {
        val orders = assertNotNull(session.orders)
        // an account this TWS does not manage: TWS answers the order with error 201 alone
        val buy = Order(Stock("AAPL"), XBigNum(10), OrderType.Limit(XBigNum(100)))
        var state: OrderState = orders.place(OrderTree.Single(buy), "DU7654321", transmit = true).active.values.single()
        withTimeout(10.seconds) { while (!state.isTerminal()) { delay(100); state = orders.currentState(state) } }
        assertIs<OrderState.Rejected>(state)
    }

    @Test
    fun `an unknown contract is refused`() = connected {
        val orders = assertNotNull(session.orders)
        val result = runCatching { orders.place(OrderTree.Single(Order(Stock("NOSUCH"), XBigNum(1), OrderType.Market)), account) }
        assertTrue(result.isFailure || result.getOrThrow().rejected.isNotEmpty(), "unknown contract: $result")
        // the connection stays up
        assertEquals(SessionPhase.Ready, session.phase.value)
    }

    @Test
    fun `a lost connection is restored when TWS is back`() = connected {
        standIn.close()
        withTimeout(20.seconds) { session.phase.first { !it.isServing } }

        standIn = TwsStandIn(book, port).start()
        withTimeout(60.seconds) { session.phase.first { it == SessionPhase.Ready } }
        assertEquals(XBigNum(100), aaplPosition())
    }
}
