/*
 * Checks that reconnectingFlow calls its factory again after the phase leaves Connected and then
 * returns to it. The first flow built by the factory fails after one value, and the restarted one
 * must deliver the next.
 */
package com.weldenor.trading.ib.tws

import com.weldenor.trading.ib.tws.api.ConnectionPhase
import com.weldenor.trading.ib.tws.api.reconnectingFlow
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.IOException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** The subscription that reconnectingFlow restarts on the connection's phases. */
@Suppress("DEPRECATION")
class ReconnectingFlowTest {

    @Test
    fun `a subscription that died starts again when the broker link comes back`() = runBlocking {
        // The test starts Connected, so the factory is expected to run at once and emit 1.
        val phase = MutableStateFlow(ConnectionPhase.Connected)
        var starts = 0
        // An unlimited channel means send never suspends, so collection is never held back by the
        // test.
        val received = Channel<Int>(Channel.UNLIMITED)
        val collecting = launch {
            reconnectingFlow(phase) {
                // Counts the factory calls: 1 on the first call and 2 on the restart, and this
                // count is the value each flow emits.
                val start = ++starts
                flow {
                    emit(start)
                    // the first subscription is lost with the broker link; the next one stays
                    if (start == 1) throw IOException("subscription lost")
                    // This keeps the second flow alive without further values until the collector
                    // is cancelled.
                    awaitCancellation()
                }
            }.collect { received.send(it) }
        }
        try {
            withTimeout(5.seconds) {
                assertEquals(1, received.receive())
                // A StateFlow conflates values, so the pauses around each phase change give the
                // collector time to see BrokerDisconnected and Connected as two separate values.
                delay(100.milliseconds)
                // TWS loses the broker link and gets it back; the socket stays connected
                phase.value = ConnectionPhase.BrokerDisconnected
                delay(100.milliseconds)
                phase.value = ConnectionPhase.Connected
                // Receiving 2 shows that the factory ran a second time after Connected came back.
                assertEquals(2, received.receive())
            }
        } finally {
            // Cancels the collection in every outcome, including a timeout, which also ends the
            // awaitCancellation in the second flow.
            collecting.cancel()
        }
    }
}
