package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.desk.ConnectionKey
import com.weldenor.trading.common.desk.Market
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.ib.tws.server.standin.StandInState
import com.weldenor.trading.ib.tws.server.standin.TwsStandIn
import com.weldenor.trading.ib.tws.session.TwsSession
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalTime

/**
 * The strategies of the Monday open at 09:33 New York (this class runs under faketime, see lot/pom.xml) against
 * the TWS stand-in (SPY 520, IWM 205, SPX 5200 for its ES future, flat since Friday's close): 4DTE's full check measures the gap and can
 * place, 45DTE's market-condition step carries the gap, and after "Ignore preconditions" the IWM put spread,
 * 4DTE and 45DTE can place.
 */
class MondayOpenNewYorkTimeTest {

    private val book = StandInState(account = "DU1234567").apply { loadPrices(listOf("SPY 520", "IWM 205", "SPX 5200 IND")) }
    private val port = ServerSocket(0).use { it.localPort }
    private val standIn = TwsStandIn(book, port).start()
    private val session = TwsSession("127.0.0.1", port, clientId = 32, catalogFactory = ::TwsContractManager)

    @AfterTest
    fun stop() {
        session.close()
        standIn.close()
    }

    private fun connected(block: suspend (Market) -> Unit) = runBlocking {
        val nowNY = now(newYorkTimezone)
        // The range is inclusive, 09:30 through 09:45. Outside faketime the test fails here and
        // prints the real time, before any strategy judges the wrong weekday or hour.
        assertTrue(nowNY.dayOfWeek == DayOfWeek.MONDAY && nowNY.time in LocalTime(9, 30)..LocalTime(9, 45), "run under faketime: $nowNY")
        withTimeout(120.seconds) {
            session.connect()
            // assertNotNull fails the test if connect leaves the session's prices or catalog null;
            // the last argument marks the market healthy.
            block(Market(ConnectionKey("tws"), assertNotNull(session.prices), assertNotNull(session.catalog), true))
        }
    }

    /**
     * Turns each step into true or false, so that a list comparison shows which step failed and
     * the message prints the whole state.
     */
    private val ChecklistStrategyState.successes get() = steps.map { it.status is ChecklistStepStatus.Success }

    @Test
    fun `4DTE's full check measures the gap and the order can be placed`() = connected { market ->
        val strategy = FourDTEStrategy()

        strategy.checkPreConditions(market)

        val state = strategy.state.value
        assertEquals(listOf(true, true, true), state.successes, "$state")
        // Besides passing, the gap step must carry MarketConditionMet(true) as its message.
        assertEquals(ChecklistStepStatus.Success(StrategyMessage.MarketConditionMet(true)), state.statusOf(strategy.stepGap))
        assertTrue(state.canPlaceOrder, "$state")
    }

    @Test
    fun `45DTE's market-condition step carries the gap, the weekday step the time window`() = connected { market ->
        val strategy = FourtyFiveDTEStrategy()

        strategy.checkPreConditions(market)

        val state = strategy.state.value
        assertEquals(ChecklistStepStatus.Success(StrategyMessage.WeekdayTimeWindowOk), state.statusOf(strategy.stepWeekdayTime))
        assertEquals(ChecklistStepStatus.Success(StrategyMessage.MarketConditionMet(true)), state.statusOf(strategy.stepGap))
    }

    @Test
    fun `after Ignore preconditions the IWM put spread, 4DTE and 45DTE can place`() = connected { market ->
        val iwm = ZeroDTEOpeningPutIWMStrategy().apply { skipPreConditions(market) }.state.value
        val fourDte = FourDTEStrategy().apply { skipPreConditions(market) }.state.value
        val fortyFiveDte = FourtyFiveDTEStrategy().apply { skipPreConditions(market) }.state.value

        // The three states are checked in one list comparison, so that a failure prints all three
        // of them at once.
        assertEquals(listOf(true, true, true), listOf(iwm, fourDte, fortyFiveDte).map { it.ignored && it.canPlaceOrder && it.orderPreview != null },
            "$iwm\n$fourDte\n$fortyFiveDte")
    }
}
