package com.weldenor.trading.lot.standin

import com.l4am.trading.unusualwhales.UnusualWhalesClient
import com.l4am.trading.unusualwhales.UnusualWhalesConfig
import com.l4am.trading.unusualwhales.model.enums.IssueType
import com.weldenor.common.dbmigration.TestDatabases
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.earningswhispers.EarningsWhispersClient
import com.weldenor.trading.earningswhispers.ReleaseTime
import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import com.weldenor.trading.lot.app.view.mt5.Mt5Controller
import com.weldenor.trading.lot.app.view.mt5.Mt5Signal
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.strategy.PreEarningsScanner
import com.weldenor.trading.lot.business.strategy.SignalSnapshot
import com.weldenor.trading.lot.business.strategy.SpxIronCondorSignal
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.PreEarningsMessage
import com.weldenor.trading.lot.business.strategy.state.SpxIronCondorMessage
import com.weldenor.trading.lot.egs.FolioButlerClient
import com.weldenor.trading.lot.preearnings.PreEarningsClient
import com.weldenor.trading.lot.spxironcondor.GammaSignalClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds

/**
 * The program's clients of the outside data services against the services stand-in. Where a client sends the
 * licence key, it sends the key the licence server refused: the stand-in neither grants nor checks a licence.
 */
class ServicesStandInClientsTest {
    private val standIn = startServicesStandIn()
    private val refusedKey = "TEST-KEY-REFUSED"

    @AfterTest
    fun stop() = stopServicesStandIn(standIn)

    private fun url(name: String) = standIn.urls.getValue(name)

    @Test
    fun `the earnings search lists the reports of the day`() = runBlocking {
        val earnings = EarningsWhispersClient().use { it.fetchEarnings(LocalDate(2026, 12, 15)) }

        assertEquals(listOf("JBL", "ADBE"), earnings.map { it.ticker })
        assertEquals(listOf(ReleaseTime.BEFORE_MARKET, ReleaseTime.AFTER_MARKET), earnings.map { it.releaseTime })
        assertTrue(earnings.all { it.date == LocalDate(2026, 12, 15) && it.confirmInstant != null })
    }

    @Test
    fun `Opening stock's market tide and net premium requests answer`() = runBlocking {
        UnusualWhalesClient.create(UnusualWhalesConfig("uw-token", url("UNUSUAL_WHALES_URL"))).use { client ->
            val tide = client.market.marketTide(LocalDate(2026, 12, 14), otm = false)
            // running totals of the day: 3.4M + 1.15M + 0.9M - 0.25M calls
            assertEquals(5_200_000.0, tide.last().netCallPremium)
            // There are four tide entries, one per running total in the sum above.
            assertEquals(4, tide.size)
            // At most 3 results, drawn only from common stock and ADR issues.
            val top = client.market.topNetImpact(LocalDate(2026, 12, 14), listOf(IssueType.COMMON_STOCK, IssueType.ADR), 3)
            assertEquals(listOf("MSFT", "AMZN", "META"), top.map { it.ticker })
        }
    }

    @Test
    fun `EGS loads its folios`() = runBlocking {
        val folios = FolioButlerClient(refusedKey, url("FOLIOBUTLER_URL")).use { it.getFolios() }.data

        assertEquals(setOf("Growth", "Income"), folios.keys)
        val growth = folios.getValue("Growth")
        assertEquals("DU0000001", growth.ibAccount)
        assertTrue(growth.uptodate)
        // Growth has orders for NVDA and AAPL and holds 40 AAPL; the EGS order test sells a
        // quarter of that position.
        assertEquals(setOf("NVDA_STK_USD", "AAPL_STK_USD"), growth.orders.keys)
        assertEquals(40.0, growth.positions.getValue("AAPL_STK_USD").amount)
    }

    @Test
    fun `the SPX iron condor reads its gamma signal, and a day without curve gives none`() = runBlocking<Unit> {
        // Both calls pass the same two price arguments, so only the day decides whether there is a
        // curve and thus a signal.
        suspend fun signal(day: LocalDate) = GammaSignalClient(refusedKey, url("SPX_SIGNAL_SERVICE_URL"))
            .use { it.getSignal(day, 6850.0, 6862.5) }.let(SpxIronCondorSignal::snapshot)

        // On the day with a curve, the result is an Ok outcome holding a SignalSnapshot built from
        // 19 baseline days that says trade. Both checklist steps that steps derives from it
        // succeed.
        val snapshot = assertIs<SignalSnapshot>(assertIs<Outcome.Ok<*>>(signal(LocalDate(2026, 12, 14))).value)
        assertEquals(19, snapshot.baselineDays)
        assertTrue(snapshot.trade)
        val (net, hhi) = SpxIronCondorSignal.steps(snapshot)
        assertIs<ChecklistStepStatus.Success>(net)
        assertIs<ChecklistStepStatus.Success>(hhi)
        // The day without a curve yields an Err outcome carrying SignalNoCurve rather than an
        // exception.
        assertIs<SpxIronCondorMessage.SignalNoCurve>(assertIs<Outcome.Err<*>>(signal(LocalDate(2026, 12, 16))).error)
    }

    @Test
    fun `the pre-earnings scan refuses without licence key and lists its candidates`() = runBlocking {
        // The value is unused; the expression is evaluated only for its effect before
        // PreConfiguration is saved.
        TestDatabases.appHome
        // With the stored licence key cleared, fetchScreening sets the scanner state to
        // NoLicenseKey.
        PreConfiguration.save { it.copy(licenseKey = null) }
        PreEarningsScanner.fetchScreening()
        assertEquals(PreEarningsMessage.NoLicenseKey, PreEarningsScanner.state.value.message)

        val screening = PreEarningsClient(refusedKey, url("EARNINGS_SERVICE_URL")).use { it.getScreening() }
        assertEquals(LocalDate(2026, 12, 25), screening.shortExpiryFriday)
        assertEquals(LocalDate(2027, 1, 15), screening.longExpiryFriday)
        assertEquals(listOf("DAL", "JPM", "WFC", "C"), screening.candidates.map { it.ticker })
    }

    @Test
    fun `an MT5 signal reaches the bridge`() = runBlocking {
        val job = Job()
        // The controller works under job, which is cancelled once the wait ends and before the
        // assertions.
        val controller = Mt5Controller(job)
        controller.setSymbol("EURUSD")
        controller.sendSignal(Mt5Signal.SHORT)
        // The outcome appears in the state's log, so the test polls every 20 ms, for at most 10
        // seconds, until the log has an entry.
        withTimeout(10.seconds) { while (controller.state.value.log.isEmpty()) delay(20) }
        job.cancel()

        assertTrue(controller.state.value.isSuccess, controller.state.value.lastMessage)
        // No volume was set, so the recorded signal carries 0.01.
        assertEquals("CLIENT1;EURUSD;SHORT;0.01", standIn.mt5.signals.single().let { "${it.clientId};${it.symbol};${it.signal};${it.volume}" })
    }

    @Test
    fun `an MT5 signal the bridge refuses is shown as an error`() = runBlocking {
        val job = Job()
        val controller = Mt5Controller(job)
        controller.setSymbol("EURUSD")
        // The bridge refuses a volume of 0.0: it records nothing, and the state flags an error.
        controller.setVolume(LotTextFieldState(0.0))
        controller.sendSignal(Mt5Signal.LONG)
        withTimeout(10.seconds) { while (controller.state.value.log.isEmpty()) delay(20) }
        job.cancel()

        assertTrue(standIn.mt5.signals.isEmpty())
        assertTrue(controller.state.value.isError, controller.state.value.lastMessage)
        assertFalse(controller.state.value.isSuccess)
    }
}
