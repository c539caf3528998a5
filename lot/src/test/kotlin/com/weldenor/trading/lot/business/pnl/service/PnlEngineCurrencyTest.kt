/*
 * Builds a PnlEngine with an OpenPositionBook that gets no connection events, no other events, and
 * a loader that counts its calls. It then follows resultFlow for a default query and a currency
 * StateFlow. The first EUR result switches the currency to USD, and the test waits for a USD
 * result. A load count of 1 shows that the switch reused the selection already loaded.
 */
package com.weldenor.trading.lot.business.pnl.service

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The P&L stream follows the currency it is given, without a reload of the trade selection. */
class PnlEngineCurrencyTest {

    @Test
    fun `a new system currency gives a result in that currency without a reload`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            // No lots and no events: the selection is loaded once and never again.
            var loads = 0
            // The loader wraps what it is given in a LotSelection with empty maps and counts every
            // call in loads.
            val engine = PnlEngine(
                OpenPositionBook(scope, connectionEvents = emptyFlow()),
                loader = { loads++; LotSelection(it, emptyMap(), emptyMap()) },
                events = emptyFlow(),
                sampleMillis = 0,
            )
            val currency = MutableStateFlow("EUR")

            // withTimeout caps the wait at 10 seconds, so a flow that never emits USD fails the
            // test instead of hanging it.
            val result = withTimeout(10.seconds) {
                engine.resultFlow(PnlQuery(), currency)
                    .onEach { if (it.currency == "EUR") currency.value = "USD" }
                    .first { it.currency == "USD" }
            }

            assertEquals("USD", result.currency)
            assertEquals(1, loads)
        } finally {
            // Cancelling the scope stops whatever was started in it, even when an assertion above
            // failed.
            scope.cancel()
        }
    }
}
