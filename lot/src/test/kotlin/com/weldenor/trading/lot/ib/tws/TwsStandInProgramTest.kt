package com.weldenor.trading.lot.ib.tws

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.desk.AccountConfig
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.Connections
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.server.standin.Position
import com.weldenor.trading.ib.tws.server.standin.StandInState
import com.weldenor.trading.ib.tws.server.standin.TwsStandIn
import com.weldenor.trading.ib.tws.session.TwsSession
import com.weldenor.trading.lot.app.connection.PortfolioSync
import com.weldenor.trading.lot.app.connection.SessionFactory
import com.weldenor.trading.lot.business.cmd.AutoMatchExecutionsCmd
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.entity.AccountDB
import com.weldenor.trading.lot.business.entity.StrategyDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QIbTwsExecutionDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.event.AccountValueUpdateEvent
import com.weldenor.trading.lot.business.event.AccountValuesEvent
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.task.impl.TaskContextImpl
import io.ebean.DB
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The program's TWS session, PortfolioSync, TWS execution import and automatching against the TWS
 * stand-in (100,000 cash, 100 AAPL at 190, 10 SPY at 520) on a test database.
 */
class TwsStandInProgramTest {

    private val account = "DU1234567"
    /**
     * Net liquidation from this book is 100,000 cash + 100 × 190 + 10 × 520 = 100,000 + 19,000 +
     * 5,200 = 124,200. SPX gets a price only, not a position.
     */
    private val book = StandInState(account = account).apply {
        setPrice("SPX", XBigNum(6000), "IND") // its ES future answers the session's broker-link probe
        for ((symbol, price, size) in listOf(Triple("AAPL", 190, 100), Triple("SPY", 520, 10))) {
            val instrument = setPrice(symbol, XBigNum(price))
            // Positions are keyed by the conId of the instrument that setPrice returned.
            positions[instrument.conId] = Position(instrument, XBigNum(size), XBigNum(price))
        }
    }
    private val port = ServerSocket(0).use { it.localPort }
    private val standIn = TwsStandIn(book, port).start()
    private val session = TwsSession("127.0.0.1", port, clientId = 14, catalogFactory = ::TwsContractManager)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @BeforeTest
    fun connect() = TestDatabases.connectLot()

    @AfterTest
    fun stop() {
        scope.cancel()
        ContractManager.impl = null
        session.close()
        standIn.close()
        TestDatabases.disconnectLot()
    }

    private fun connected(block: suspend () -> Unit) = runBlocking {
        // A single 90-second limit covers both the connect and the test body, so a stalled
        // handshake or a missing event fails the test instead of hanging it.
        withTimeout(90.seconds) {
            session.connect()
            block()
        }
    }

    @Test
    fun `net liquidation stays cash plus positions after PortfolioSync's poll`() = connected {
        // UNDISPATCHED runs each collector up to its first suspension at once. Both subscriptions
        // to EventManager.events therefore exist before PortfolioSync is built and cannot miss an
        // event it sends right away.
        val first = scope.async(start = CoroutineStart.UNDISPATCHED) { EventManager.events.filterIsInstance<AccountValuesEvent>().first() }
        val polled = scope.async(start = CoroutineStart.UNDISPATCHED) { EventManager.events.filterIsInstance<AccountValueUpdateEvent>().first() }
        val connections = Connections(scope) {
            flowOf(listOf(AccountConfig(AccountKey(account), account, SessionFactory.TWS, SessionFactory.TWS)))
        }
        connections.register(SessionFactory.TWS, session)
        PortfolioSync(connections, scope, balanceEvery = 500.milliseconds)

        // One row comes from the first AccountValuesEvent and one from the first
        // AccountValueUpdateEvent of the 500 ms balance poll. Both must report NetLiquidation of
        // 124,200 for the account.
        val rows = listOf(first.await().rows.single(), polled.await().row)
        rows.forEach {
            assertEquals("NetLiquidation" to account, it.key to it.accountId)
            assertEquals(0, XBigNum(124_200).compareTo(XBigNum(it.value!!)), "cash + positions: $rows")
        }
    }

    @Test
    fun `a filled limit order with a reference becomes an execution of that reference's trade`() = connected {
        DB.save(AccountDB().apply { name = "IB $account"; setAccountNbr(account); baseCurrency = "USD"; setDemo(true) })
        val ref = "h20-fill-1"
        val trade = CreateTradeAndOrderCmd(
            findOrCreateStrategy = { StrategyDB().apply { name = "AAPL" }.also { DB.save(it) } },
            findOrCreateTrade = { TradeDB().apply { name = "AAPL 1"; setStrategy(it) }.also { DB.save(it) } },
            orders = arrayOf(ref to "BUY 10 AAPL LMT 200"),
            account = account,
        ).execute().trade
        // ContractManager.impl is pointed at the session's catalog before the import task is
        // launched.
        ContractManager.impl = session.catalog as TwsContractManager
        val import = TwsExecutionImportTask()
        // The import task runs in the test's scope until stop cancels that scope.
        scope.launch { import.execute(TaskContextImpl(import) {}) }

        val orders = assertNotNull(session.orders)
        // The order carries ref as its orderRef, which is how the imported execution is found
        // below and matched to the trade.
        orders.place(OrderTree.Single(Order(Stock("AAPL"), XBigNum(10), OrderType.Limit(XBigNum(200)), orderRef = ref)), account)

        // the limit at or through the price fills; its execution is imported
        val tws = withTimeout(30.seconds) {
            // Polls every 200 ms, for at most 30 seconds, because the fill reaches the table only
            // after the launched import task stores it.
            while (QIbTwsExecutionDB().orderRef.eq(ref).findCount() == 0) delay(200)
            QIbTwsExecutionDB().orderRef.eq(ref).findOne()!!
        }
        assertEquals(0, XBigNum.ONE.compareTo(tws.getFxRatePrice()!!))
        // the matching the import asks for (RequestAutomatchingEvent), as AutoMatchExecutionsTask runs it
        AutoMatchExecutionsCmd().execute()

        // single() also checks that automatching attached exactly one execution to the trade; its
        // ident must be the TWS exec id.
        val execution = QTradeDB().uuid.eq(trade.getUuid()).findOne()!!.getExecutions().single()
        assertEquals(tws.getExecId(), execution.getIdent())
    }
}
