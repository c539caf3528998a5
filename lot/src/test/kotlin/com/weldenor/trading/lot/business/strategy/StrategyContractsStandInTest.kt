package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.Leg
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Right
import com.weldenor.trading.common.desk.ConnectionKey
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.toXBigNum
import com.weldenor.trading.common.today
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.server.standin.StandInState
import com.weldenor.trading.ib.tws.server.standin.TwsStandIn
import com.weldenor.trading.ib.tws.session.TwsSession
import com.weldenor.trading.lot.business.pnl.price.NyseTradingCalendar
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/**
 * The strategies' contract and price searches through the program's TWS session against the TWS stand-in
 * (SPY 520, SPX 5200): the 0DTE opening put finds its SPY put in the premium band, the SPX iron condor's
 * volume filter finds the ES front month and its 09:30 bars, the 45DTE strangle finds its legs by delta and
 * prices their combo, and a combo limit order at that price fills. Dates are passed in where the code
 * takes them, so that no test depends on the weekday.
 */
class StrategyContractsStandInTest {

    private val account = "DU1234567"
    private val book = StandInState(account = account).apply { loadPrices(listOf("SPY 520", "SPX 5200 IND")) }
    private val port = ServerSocket(0).use { it.localPort }
    private val standIn = TwsStandIn(book, port).start()
    /**
     * This client id differs from the 32 used by MondayOpenNewYorkTimeTest.
     */
    private val session = TwsSession("127.0.0.1", port, clientId = 21, catalogFactory = ::TwsContractManager)

    @AfterTest
    fun stop() {
        session.close()
        standIn.close()
    }

    private fun connected(block: suspend (Market) -> Unit) = runBlocking {
        withTimeout(120.seconds) {
            session.connect()
            block(Market(ConnectionKey("tws"), assertNotNull(session.prices), assertNotNull(session.catalog), true))
        }
    }

    /** Today in New York, or the next weekday when today is none. */
    private fun tradingDay() = generateSequence(today(newYorkTimezone)) { it.plus(DatePeriod(days = 1)) }
        .first { it.dayOfWeek != DayOfWeek.SATURDAY && it.dayOfWeek != DayOfWeek.SUNDAY }

    @Test
    fun `the 0DTE opening put finds the day's SPY put in its premium band`() = connected { market ->
        val strategy = ZeroDTEOpeningPut21Strategy()
        val expiry = tradingDay()

        val found = strategy.findBestOption(market, expiry, XBigNum(520))

        // The assert message prints the whole outcome, so an Err shows its reason.
        val selected = assertIs<Outcome.Ok<ZeroDTEOpeningPut21Strategy.SelectedOption>>(found, "$found").value
        assertEquals(Right.PUT to expiry, selected.option.right to selected.option.expiration)
        // A strike below spot 520 means the chosen put is out of the money.
        assertTrue(selected.option.strike < XBigNum(520), "out of the money: ${selected.option}")
    }

    /**
     * The search starts from yesterday, so the baseline is built from completed sessions and never
     * from today's session, which may still be open.
     */
    @Test
    fun `the SPX iron condor's volume filter measures the ES front month's opening half hour`() = connected { market ->
        val day = NyseTradingCalendar.lastTradingDay(today(newYorkTimezone).minus(DatePeriod(days = 1)))

        val result = SpxIronCondorVolumeFilter.compute(market, day)

        val z = assertIs<Outcome.Ok<SpxIronCondorVolumeFilter.VolumeZ>>(result, "$result").value
        // The z-score divides by the standard deviation, so a positive std keeps it finite. The
        // test also needs at least the filter's minimum number of baseline days.
        assertTrue(z.baselineDays >= SpxIronCondorVolumeFilter.MIN_BASELINE_DAYS && z.std > 0.0, "$z")
    }

    @Test
    fun `the 45DTE strangle prices its combo and a combo limit order at that price fills`() = connected { market ->
        val strangle = assertIs<Outcome.Ok<FourtyFiveDTEStrategy.SelectedStrangle>>(FourtyFiveDTEStrategy().determineStrangle(market)).value

        // Both legs are sold, one of each. If the quote does not come within ten seconds, or it
        // has no mid, assertNotNull fails the test.
        val mid = assertNotNull(market.prices.getBidAsk(Combo(-1 to strangle.call, -1 to strangle.put), timeout = 10.seconds)?.mid)
        assertTrue(mid < XBigNum.ZERO, "sold strangle: a credit, $mid")

        val orders = assertNotNull(session.orders)
        // Adding 0.05 to a negative credit price asks for a slightly smaller credit. For example,
        // a mid of -3.00 gives a limit of -2.95, which is more marketable.
        val entry = Order(listOf(Leg(-1, strangle.put), Leg(-1, strangle.call)), XBigNum.ONE, OrderType.Limit(mid + "0.05".toXBigNum()))
        // Placing a single order must yield exactly one active state.
        val active = orders.place(OrderTree.Single(entry), account, transmit = true).active.values.single()
        withTimeout(10.seconds) {
            // The current state is checked first because the fill may have been reported before
            // the wait began, and stateChanges need not show it again. belongsTo matches a later
            // event's broker id to this order.
            orders.currentState(active).takeIf { it is OrderState.Filled }
                ?: orders.stateChanges.first { it is OrderState.Filled && orders.belongsTo(it.brokerId, active.brokerId) }
        }
        val legs = synchronized(book.lock) { book.positions.values.associate { it.instrument.right to it.quantity.toString() } }
        assertEquals(mapOf<Right?, String>(Right.CALL to "-1", Right.PUT to "-1"), legs)
    }
}
