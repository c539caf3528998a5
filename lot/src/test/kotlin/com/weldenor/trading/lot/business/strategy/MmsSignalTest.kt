package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.Direction

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

/** The MMS two-stage signal on the price index: threshold 1 arms, threshold 2 sets, threshold 3 fires. */
class MmsSignalTest {

    /**
     * Index values are 15 seconds apart from the epoch, and null stands for a missing value.
     */
    private fun indices(vararg values: Double?) =
        values.mapIndexed { i, v -> PriceIndex(Instant.fromEpochSeconds(i * 15L), v) }.asFlow()

    @Test
    fun `long signal fires only after rise above 50, dip to 8 and recovery to 20`() = runBlocking {
        val stages = mutableListOf<Int>()
        // 30: nothing; 55: stage 1; 20: still 1 (needs <= 8); 7: stage 2; 15: still 2; 21: signal, back to 0.
        val signals = indices(30.0, 55.0, 20.0, null, 7.0, 15.0, 21.0)
            .toSignal(Direction.LONG, { s, _ -> stages += s })
            .toList()
        // The signal fires on 21.0 at index 6, which is 90 seconds.
        assertEquals(listOf(Instant.fromEpochSeconds(6 * 15L)), signals.map { it.timestamp })
        assertEquals(Direction.LONG, signals.single().direction)
        // The callback reports each stage change, ending with the reset to 0 after the signal.
        assertEquals(listOf(1, 2, 0), stages)
    }

    @Test
    fun `short signal mirrors the long thresholds and a value advances only one stage`() = runBlocking {
        // 40 arms (<= 50), 95 sets (>= 92), 79 fires (<= 80); a single 95 right away only arms... from stage 0 needs <= 50 first.
        val none = indices(95.0, 79.0).toSignal(Direction.SHORT).toList()
        // From stage 0, 95 does not arm, because arming needs <= 50 first.
        assertEquals(emptyList(), none)
        val one = indices(40.0, 95.0, 79.0).toSignal(Direction.SHORT).toList()
        assertEquals(1, one.size)
    }
}
