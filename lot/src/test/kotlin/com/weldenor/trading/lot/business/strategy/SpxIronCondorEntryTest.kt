/*
 * Drives SpxIronCondorStrategy.placeOrder with a deadline that has already passed, so the working
 * entry has to be cancelled straight away. The FilledWhileCancelling order manager throws on that
 * cancel, and from then on currentState reports the submitted entry as filled at -2.00. The
 * strategy must therefore read the order state again after the failed cancel, keep the position
 * and place its stop. The market is made of reflection proxies that answer only bid/ask requests.
 * Each test connects to the lot test database before it runs and disconnects afterwards.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.BidAsk
import com.weldenor.trading.common.contract.IContractCatalog
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.IPriceManager
import com.weldenor.trading.common.contract.Index
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderTreeContext
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.PriceSource
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.contract.TrackedOrders
import com.weldenor.trading.common.desk.AccountKey
import com.weldenor.trading.common.desk.ConnectionKey
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toXBigNum

import java.lang.reflect.Proxy

import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.LocalDate

/** The SPX iron condor's entry at its deadline: an entry that fills while it is being cancelled still gets its stop. */
class SpxIronCondorEntryTest {

    @BeforeTest
    fun connect() = TestDatabases.connectLot()

    @AfterTest
    fun disconnect() = TestDatabases.disconnectLot()

    private val expiry = LocalDate(2026, 12, 14)
    private fun spx(strike: Int, right: Right) = Option(Index.SPX, "SPXW", expiry, strike.toXBigNum(), right)

    /** The entry is still working at the deadline; the broker refuses the cancel because the entry has just filled. */
    private class FilledWhileCancelling : IOrderManager {
        // Every order passed to place, in order: first the entry, then anything placed after it.
        val placed = mutableListOf<Order>()
        // This flag is set only by cancel. Before it is set, currentState hands back the state it
        // was given unchanged.
        private var cancelAsked = false
        private val context = OrderTreeContext(null, null, null)
        override val stateChanges = MutableSharedFlow<OrderState>()
        override fun belongsTo(eventBrokerId: String, trackedBrokerId: String) = eventBrokerId == trackedBrokerId
        override suspend fun place(orderTree: OrderTree, accountId: String?, transmit: Boolean): TrackedOrders {
            // Only single-order trees are accepted; any other OrderTree fails the cast.
            val order = (orderTree as OrderTree.Single).order
            placed += order
            // The broker id is the running count of placed orders, so the entry gets "1" and the
            // next order "2".
            return TrackedOrders(mapOf(order to OrderState.Submitted("${placed.size}", accountId, context)))
        }
        override suspend fun fetchOpen(accountId: String?): Pair<OrderTree, TrackedOrders> = error("not used")
        // After a cancel attempt, any Submitted state comes back as Filled with price -2.00 and
        // quantity 1, keeping its broker id and account.
        override suspend fun currentState(orderState: OrderState): OrderState =
            if (cancelAsked && orderState is OrderState.Submitted) OrderState.Filled(orderState.brokerId, orderState.accountId, context, XBigNum("-2.00"), XBigNum.ONE)
            else orderState
        override suspend fun currentState(placedOrders: TrackedOrders) = placedOrders
        override suspend fun replace(existingOrderState: OrderState.Active, newOrder: Order): OrderState = existingOrderState
        override suspend fun cancel(orderState: OrderState.Active) {
            // The flag is set before the throw, so the fill becomes visible even though the cancel
            // itself fails.
            cancelAsked = true
            error("order ${orderState.brokerId} is already filled")
        }
    }

    /**
     * Builds a JDK dynamic proxy for interface T. hashCode and toString come from the name, and
     * equals is always false, even for the proxy itself. Every other method goes to answer by its
     * name only; its arguments are ignored.
     */
    private inline fun <reified T> fake(name: String, crossinline answer: (String) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            when (method.name) {
                "hashCode" -> name.hashCode()
                "equals" -> false
                "toString" -> name
                else -> answer(method.name)
            }
        } as T

    /** The combo quotes 1.95/2.05 credit; nothing else is asked of the market. */
    private fun market() = Market(
        ConnectionKey("test"),
        fake<IPriceManager>("test prices") {
            // Every getBidAsk variant returns the quote -2.05 and -1.95, with credits as negative
            // prices. Any other price call throws, so the test shows what else the strategy asks
            // for.
            if (it.startsWith("getBidAsk")) BidAsk("-2.05".toXBigNum(), null, "-1.95".toXBigNum(), null, null, PriceSource.LIVE)
            else throw UnsupportedOperationException(it)
        },
        fake<IContractCatalog>("test catalog") { throw UnsupportedOperationException(it) },
        healthy = true,
    )

    @Test
    fun `an entry that fills while it is cancelled at the deadline gets its stop order`() = runBlocking<Unit> {
        val orders = FilledWhileCancelling()
        val desk = Desk(AccountKey("DU1234567"), "DU1234567", market(), null, orders, null, true)
        val condor = listOf(spx(5100, Right.PUT), spx(5150, Right.PUT), spx(5250, Right.CALL), spx(5300, Right.CALL))

        val position = withTimeout(2.minutes) {
            // Because the deadline is one second in the past, the entry is cancelled at its first
            // check. The legs are given directly and chain verification is off; the catalog fake
            // throws on every call, so this passes only if the strategy then needs no catalog
            // lookup.
            SpxIronCondorStrategy().placeOrder(desk, 1, transmit = true, deadline = now() - 1.seconds, overrideContracts = condor, verifyChainMatch = false)
        }

        // The credit 2.0 matches the fake's fill price of -2.00, taken as a positive credit.
        assertEquals(2.0, assertNotNull(position, "the filled condor is kept").fillCredit)
        // The stop must be the last order placed, after the entry.
        assertIs<OrderType.Stop>(orders.placed.last().orderType, "a stop protects the filled condor")
    }
}
