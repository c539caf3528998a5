/*
 * Calls the volume filter's z-score and status functions and the gamma signal's step function
 * directly, on hand-built daily volumes and a hand-built snapshot; no market connection is
 * involved.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

/** The two filters the SPX iron condor trades on: the ES opening volume z-score and the gamma ranks. */
class SpxIronCondorFilterTest {

    private val today = LocalDate(2026, 3, 20)

    /**
     * Dates the i-th volume size minus i days before today, so the last value falls on yesterday.
     * With twelve values the days run from 2026-03-08 to 2026-03-19.
     */
    private fun baseline(vararg volumes: Double) =
        volumes.mapIndexed { i, v -> today.minus(DatePeriod(days = volumes.size - i)) to v }.toMap()

    @Test
    fun `volume z-score uses only prior days and blocks at or below -0_8`() {
        // Prior days alternate 100/140: mean 120, sample std ~20.5; today's 60 gives z ~ -2.9.
        val prior = baseline(*DoubleArray(12) { if (it % 2 == 0) 100.0 else 140.0 })
        // Today's volume sits in the same map; the expected mean of 120 shows it is kept out of
        // the baseline.
        val low = SpxIronCondorVolumeFilter.zScore(prior + (today to 60.0), today)
        assertIs<Outcome.Ok<SpxIronCondorVolumeFilter.VolumeZ>>(low)
        // Six 100s and six 140s average to 120.
        assertEquals(120.0, low.value.mean, 1e-9)
        assertEquals(12, low.value.baselineDays)
        assertIs<ChecklistStepStatus.Error>(SpxIronCondorVolumeFilter.status(low, null))

        val normal = SpxIronCondorVolumeFilter.zScore(prior + (today to 120.0), today)
        assertIs<ChecklistStepStatus.Success>(SpxIronCondorVolumeFilter.status(normal, null))
    }

    @Test
    fun `volume z-score needs ten prior days`() {
        // Nine prior days, one short of the ten the filter needs.
        val prior = baseline(100.0, 140.0, 100.0, 140.0, 100.0, 140.0, 100.0, 140.0, 100.0)
        // Too short a baseline gives an Err outcome, not an exception.
        assertIs<Outcome.Err<*>>(SpxIronCondorVolumeFilter.zScore(prior + (today to 120.0), today))
    }

    @Test
    fun `gamma ranks pass only strictly above their thresholds`() {
        // With netRank 0.70 and hhiRank 0.31, the net step must fail while the HHI step passes.
        val snapshot = SignalSnapshot(
            date = today, spot1000 = 5000.0, spot1030 = 5010.0, netBn = 1.2, hhi = 0.05,
            netRank = 0.70, hhiRank = 0.31, trade = false, reason = null, oiPublishedAt = null,
        )
        val (net, hhi) = SpxIronCondorSignal.steps(snapshot)
        assertIs<ChecklistStepStatus.Error>(net)
        assertIs<ChecklistStepStatus.Success>(hhi)
        // A missing rank gives an Error status, not an exception.
        val (missing, _) = SpxIronCondorSignal.steps(snapshot.copy(netRank = null))
        assertTrue(missing is ChecklistStepStatus.Error)
    }
}
