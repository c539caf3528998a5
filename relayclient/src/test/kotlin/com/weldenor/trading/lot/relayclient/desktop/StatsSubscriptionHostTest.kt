/*
 * Checks that switching on P&L masking pushes an update to an existing stats subscriber even when
 * the backend sends nothing new. The backend emits one overview with a net P&L and then suspends
 * forever, so any later push is caused by the masking flag. The test subscribes, flips the flag,
 * and decodes the first event received.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relay.command.CommandRequest
import com.weldenor.trading.lot.relay.command.PushEvent
import com.weldenor.trading.lot.relay.crypto.SuiteId
import com.weldenor.trading.lot.relay.ports.ControllerSessionInfo
import com.weldenor.trading.lot.relayclient.model.Decimal
import com.weldenor.trading.lot.relayclient.model.StatsMetrics
import com.weldenor.trading.lot.relayclient.model.StatsPayload
import com.weldenor.trading.lot.relayclient.model.StatsPeriod
import com.weldenor.trading.lot.relayclient.model.StatsQuery
import com.weldenor.trading.lot.relayclient.model.StatsSubscribeArgs
import com.weldenor.trading.lot.relayclient.model.StatsUpdate
import com.weldenor.trading.lot.relayclient.model.lotJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds

class StatsSubscriptionHostTest {
    /**
     * The session has only the lot.read scope.
     */
    private val session = ControllerSessionInfo("s", ByteArray(4), "Phone", setOf("lot.read"), SuiteId.S1, Clock.System.now(), Clock.System.now())

    /** One overview with a net P&L, then no further data. */
    private val backend = object : StatsBackend {
        override val calculationProfiles = listOf("default")
        override fun validate(query: StatsQuery) {}
        // awaitCancellation keeps the flow open without emitting again, so no new data follows the
        // first overview.
        override fun observe(query: StatsQuery) = flow {
            emit(StatsView(StatsPayload.Overview(StatsMetrics(netPnl = Decimal("125.5"))), "USD", asOf = 1, dataRevision = "1"))
            awaitCancellation()
        }
    }

    @Test
    fun `masking the P&L is pushed to a subscriber without waiting for new data`() = runBlocking {
        // The host gets its own supervisor scope, which the finally block cancels.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val masked = MutableStateFlow(false)
        // An unlimited channel, so the host's send callback never suspends.
        val sent = Channel<PushEvent>(Channel.UNLIMITED)
        // The host gets the scope, the backend, a provider that returns this one session, the
        // masking flag, and a callback that records each pushed event.
        val host = StatsSubscriptionHost(scope, backend, { listOf(session) }, masked, { _, event -> sent.send(event) })
        try {
            // The timeout makes a missing push fail the test instead of hanging it.
            withTimeout(10.seconds) {
                val args = lotJson.encodeToJsonElement(
                    StatsSubscribeArgs.serializer(),
                    StatsSubscribeArgs("c1", StatsQuery.Overview(StatsPeriod.TODAY, "default")),
                ).jsonObject
                // The subscribe command must succeed before the flag changes.
                assertTrue(host.handle(session, CommandRequest("stats.subscribe", "r1", Clock.System.now().epochSeconds, args)).ok)

                masked.value = true

                // Decodes the data of the first pushed event as a StatsUpdate.
                val update = lotJson.decodeFromJsonElement(StatsUpdate.serializer(), sent.receive().data)
                assertTrue(update.pnlMasked)
                // The masked payload carries empty metrics, so the 125.5 net P&L is not sent.
                assertEquals(StatsMetrics(), (update.payload as StatsPayload.Overview).metrics)
            }
        } finally {
            // The host is closed before its scope is cancelled.
            host.close()
            scope.cancel()
        }
    }
}
