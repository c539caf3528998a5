package com.weldenor.trading.ib.tws.server.standin

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.ib.tws.api.TwsCommunicationState
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.TwsSocketConnection
import com.weldenor.trading.ib.tws.api.command.TwsCommand
import com.weldenor.trading.ib.tws.api.request.TwsRequest
import com.weldenor.trading.ib.tws.api.command.AccountUpdatesCommand
import com.weldenor.trading.ib.tws.api.command.MktDataSnapshotCommand
import com.weldenor.trading.ib.tws.api.request.ReqAccountSummaryRequest
import com.weldenor.trading.ib.tws.api.response.AccountSummaryEndResponse
import com.weldenor.trading.ib.tws.api.response.AccountSummaryResponse
import com.weldenor.trading.ib.tws.api.response.ErrorMessageResponse
import com.weldenor.trading.ib.tws.api.response.OrderStatusResponse
import com.weldenor.trading.ib.tws.api.response.TwsResponse
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream
import com.weldenor.trading.ib.tws.api.type.BarSize
import com.weldenor.trading.ib.tws.api.type.Contract
import com.weldenor.trading.ib.tws.api.type.TickType
import com.weldenor.trading.ib.tws.api.type.TimePeriod
import com.weldenor.trading.ib.tws.api.type.WhatToShow
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The tws module's client against the stand-in on loopback. */
class TwsStandInTest {

    private val book = StandInState(account = "DU1234567").apply {
        setPrice("AAPL", XBigNum(190))
        positions[find(null, "AAPL", "STK").single().conId] =
            Position(find(null, "AAPL", "STK").single(), XBigNum(100), XBigNum(150))
    }
    private val standIn = TwsStandIn(book, ServerSocket(0).use { it.localPort }).start()
    private val aapl = Contract(symbol = "AAPL", secType = "STK", exchange = "SMART", currency = "USD")

    @AfterTest
    fun stop() = standIn.close()

    /** A TwsConnection over the socket connection, as the program's session builds it. */
    private class Session(val socket: TwsSocketConnection) : TwsConnection() {
        override suspend fun <R> executeCommand(cmd: TwsCommand<R>): R = socket.executeCommand(cmd)
        override val events get() = socket.events
        override var state: TwsCommunicationState?
            get() = socket.state
            set(value) { socket.state = value }
        override fun close() = socket.close()
    }

    private fun session(block: suspend kotlinx.coroutines.CoroutineScope.(Session) -> Unit) = runBlocking {
        withTimeout(20_000) {
            var socket: TwsSocketConnection? = null
            // the server binds its port in the background
            repeat(50) {
                if (socket == null) socket = runCatching { TwsSocketConnection.openAndStart("127.0.0.1", standIn.port, clientId = 7) }
                    .getOrElse { delay(100); null }
            }
            Session(assertNotNull(socket)).use { coroutineScope { block(it) } }
        }
    }

    /** Starts listening for the first response of type [T] that matches, before the request goes out. */
    private inline fun <reified T : TwsResponse> kotlinx.coroutines.CoroutineScope.awaitResponse(
        session: Session, crossinline match: (T) -> Boolean,
    ): Deferred<T> = async(start = CoroutineStart.UNDISPATCHED) {
        session.events.map { it.getOrThrow() }.filterIsInstance<T>().first { match(it) }
    }

    @Test
    fun `connects and reads the account and its positions`() = session { session ->
        assertEquals(listOf("DU1234567"), session.managedAccounts())
        val position = session.positions().single()
        assertEquals("AAPL", position.symbol)
        assertEquals(0, position.position.compareTo(XBigNum(100)))
    }

    @Test
    fun `a limit order at the price fills and moves the position`() = session { session ->
        val filled = awaitResponse<OrderStatusResponse>(session) { it.status == "Filled" }
        session.placeOrder(
            orderId = 10, contract = aapl, action = "BUY", totalQuantity = XBigNum(20), orderType = "LMT",
            lmtPrice = "190.00".toXBigNum(), tif = "DAY", transmit = true,
        )
        assertEquals(10, filled.await().orderId)
        assertEquals(0, session.positions().single().position.compareTo(XBigNum(120)))
    }

    @Test
    fun `a limit order below the price rests until it is cancelled`() = session { session ->
        val submitted = awaitResponse<OrderStatusResponse>(session) { it.status == "Submitted" }
        session.placeOrder(
            orderId = 11, contract = aapl, action = "BUY", totalQuantity = XBigNum(5), orderType = "LMT",
            lmtPrice = "180".toXBigNum(), transmit = true,
        )
        assertEquals(11, submitted.await().orderId)
        assertEquals(listOf(11), session.openOrders().map { it.openOrder.orderId })
        val cancelled = awaitResponse<OrderStatusResponse>(session) { it.status == "Cancelled" }
        session.cancelOrder(11)
        assertEquals(11, cancelled.await().orderId)
        assertTrue(session.openOrders().isEmpty())
        assertEquals(0, session.positions().single().position.compareTo(XBigNum(100)))
    }

    @Test
    fun `after a reconnect the book is kept and order ids go on after those used`() {
        session { session ->
            val submitted = awaitResponse<OrderStatusResponse>(session) { it.status == "Submitted" }
            session.placeOrder(
                orderId = 30, contract = aapl, action = "SELL", totalQuantity = XBigNum(5), orderType = "LMT",
                lmtPrice = "200".toXBigNum(), transmit = true,
            )
            submitted.await()
        }
        session { session ->
            assertTrue(session.state!!.nextValidId > 30)
            assertEquals(listOf(30), session.allOpenOrders().map { it.openOrder.orderId })
        }
    }

    @Test
    fun `a resting order fills when the price reaches it and the session learns it with its next answer`() = session { session ->
        val submitted = awaitResponse<OrderStatusResponse>(session) { it.status == "Submitted" }
        session.placeOrder(
            orderId = 12, contract = aapl, action = "BUY", totalQuantity = XBigNum(5), orderType = "LMT",
            lmtPrice = "180".toXBigNum(), transmit = true,
        )
        submitted.await()
        val filled = awaitResponse<OrderStatusResponse>(session) { it.status == "Filled" }
        standIn.setPrices(listOf("AAPL 179.50"))
        assertEquals(0, session.positions().single().position.compareTo(XBigNum(105)))
        assertEquals(0, filled.await().avgFillPrice!!.compareTo("179.50".toXBigNum()))
    }

    @Test
    fun `an unknown contract is answered with error 200`() = session { session ->
        val error = awaitResponse<ErrorMessageResponse>(session) { it.errorCode == 200 }
        val details = session.contractDetails(Contract(symbol = "NOSUCH", secType = "STK", currency = "USD"))
        assertTrue(details.isEmpty())
        assertEquals("No security definition has been found for the request", error.await().errorMessage)
        assertEquals("AAPL", session.contractDetails(aapl).single().symbol)
    }

    @Test
    fun `an unknown request is answered with an error and the connection stays open`() = session { session ->
        val error = awaitResponse<ErrorMessageResponse>(session) { it.errorCode == 321 }
        session.socket.sendRequest(object : TwsRequest {
            override val messageId: Int get() = 199
            override suspend fun writeParameter(ostream: TwsOutputStream, state: TwsCommunicationState) {
                ostream.writeInt(1)
                ostream.writeInt(4711)
            }
        })
        assertEquals(4711, error.await().requestId)
        assertEquals(listOf("DU1234567"), session.managedAccounts())
    }

    @Test
    fun `the account, P&L, executions, option chain, quotes and bars come from the book`() = session { session ->
        val summaryEnd = awaitResponse<AccountSummaryEndResponse>(session) { it.requestId == 900 }
        val summary = async(start = CoroutineStart.UNDISPATCHED) {
            session.events.map { it.getOrThrow() }.filterIsInstance<AccountSummaryResponse>().first { it.tag == "NetLiquidation" }
        }
        session.socket.sendRequest(ReqAccountSummaryRequest(900, "All", "NetLiquidation,TotalCashValue"))
        summaryEnd.await()
        // 100 000 cash and 100 AAPL at 190
        assertEquals(0, summary.await().value!!.toXBigNum().compareTo(XBigNum(119_000)))

        val updates = session.subscribeAccountUpdates(book.account)
            .filterIsInstance<AccountUpdatesCommand.PortfolioValues>().first().portfolioValue.single()
        assertEquals(0, updates.unrealizedPNL.compareTo(XBigNum(4_000)))
        assertEquals(0, session.subscribePnL(book.account).first().unrealizedPnL!!.compareTo(XBigNum(4_000)))

        val filled = awaitResponse<OrderStatusResponse>(session) { it.status == "Filled" }
        session.placeOrder(orderId = 20, contract = aapl, action = "SELL", totalQuantity = XBigNum(10), orderType = "MKT", transmit = true)
        filled.await()
        val execution = session.getExecutions(clientId = "7").single()
        assertEquals("SLD", execution.excecution.side)
        assertEquals(0, execution.commission!!.realizedPNL!!.compareTo(XBigNum(400)))

        val chain = session.optionParams(Contract(conId = book.find(null, "AAPL", "STK").single().conId, symbol = "AAPL", secType = "STK")).single()
        assertTrue(chain.lastTradingDates.size >= 9, "weekly Fridays for 60 days")
        assertTrue(chain.strikes.any { it.compareTo(XBigNum(190)) == 0 })

        val quote = session.marketDataSnapshot(aapl)
        assertEquals(0, (quote.ticks[TickType.LAST] as MktDataSnapshotCommand.TickPrice).price!!.compareTo(XBigNum(190)))
        val call = session.marketDataSnapshot(aapl.copy(secType = "OPT", lastTradeDateOrContractMonth = book.chainExpiries(book.find(null, "AAPL", "STK").single()).first(),
            strike = XBigNum(190), right = Right.CALL, multiplier = "100"))
        val model = call.ticks[TickType.MODEL_OPTION] as MktDataSnapshotCommand.TickOptionComputation
        assertTrue(model.delta!! > XBigNum.ZERO && model.delta!! < XBigNum.ONE)

        val bars = session.getHistoricalBars(aapl, barSize = BarSize._1_hour, duration = TimePeriod.days(1), whatToShow = WhatToShow.TRADES)
        assertTrue(bars.bars.size <= 7, "hourly bars of the 09:30-16:00 session")
    }
}
