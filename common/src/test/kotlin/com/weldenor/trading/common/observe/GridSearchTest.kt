/*
 * Runs gridSearch over strikes whose value is 150 minus the strike, so strike 100 gives 50 and 140
 * gives 10. Strike 117 fails and is a hole. Each subscription is recorded to count observations.
 */
package com.weldenor.trading.common.observe

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking

class GridSearchTest {

    // Strikes 100..140 with prices falling by 1 per strike, as for calls; strike 117 has no quote.
    private val strikes = (100..140).toList()
    private val observed = mutableListOf<Int>()
    private val quotes = childFlowObservable<Int, Double>({ _, _ -> }) { strike ->
        observed += strike
        if (strike == 117) flow { throw IllegalStateException("no market data") } else flowOf(150.0 - strike)
    }

    private suspend fun search(objective: Objective.Target, budget: Int = 16) = gridSearch(
        view = strikes, objective = objective, observable = quotes, budget = budget,
        settle = 1.seconds, timeout = 10.seconds,
        observationsOf = { setOf(it) }, evaluate = { strike, snapshot -> snapshot[strike] },
    )

    @Test
    fun `finds the candidate nearest the target within the budget`() = runBlocking {
        // 29.4 lies between strike 121 (29, distance 0.4) and 120 (30, distance 0.6).
        val result = search(Objective.Target(29.4))!!
        assertEquals(121, result.best)
        assertEquals(Confidence.CERTAIN, result.confidence)
        // Each strike must be subscribed at most once.
        assertEquals(true, result.observations <= 16 && observed.distinct().size == result.observations)
    }

    @Test
    fun `a bound excludes the nearer side and a hole beside the best makes it uncertain`() = runBlocking {
        // AT_LEAST 33.5 allows only strikes up to 116. The hole at 117 next to the best makes the
        // result uncertain.
        val result = search(Objective.Target(33.5, Objective.Target.Bound.AT_LEAST))!!
        assertEquals(116, result.best)
        assertEquals(Confidence.UNCERTAIN, result.confidence)
    }

    @Test
    fun `a key whose flow fails after a value becomes a hole`() = runBlocking {
        val failed = mutableListOf<Int>()
        val observable = childFlowObservable<Int, Double>({ key, _ -> failed += key }) { key ->
            if (key == 2) flow { emit(7.0); throw IllegalStateException("subscription lost") } else flowOf(key * 10.0)
        }
        // Key 2's 7.0 is replaced by null on failure, so only key 1 remains.
        assertEquals(mapOf(1 to 10.0), observable.observe(setOf(1, 2)).last())
        assertEquals(listOf(2), failed)
    }
}
