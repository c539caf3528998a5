package com.weldenor.trading.lot.relay.engine

import com.weldenor.trading.lot.relay.crypto.SuiteId
import com.weldenor.trading.lot.relay.protocol.Protocol
import kotlin.time.Duration

/**
 * Desktop engine tunables. Defaults come from [Protocol] where it defines them.
 */
class DesktopEngineConfig(
    /** Relay server URL. */
    val relayUrl: String,
    /** Opaque host id. */
    val hostId: ByteArray,
    /** Suites accepted from controllers. */
    val acceptedSuites: List<SuiteId> = listOf(SuiteId.S1),
    /** Minimum acceptable suite. */
    val minSuite: SuiteId = SuiteId.S1,
    /** Suite for the pairing handshake. */
    val pairingSuite: SuiteId = SuiteId.S1,
    val handshakeTimeout: Duration = Protocol.HANDSHAKE_TIMEOUT,
    val pairingTimeout: Duration = Protocol.PAIRING_STEP_TIMEOUT,
    /** Maximum age of a controller session. */
    val maxSessionAge: Duration = Protocol.MAX_SESSION_AGE,
    /** Idle timeout of an E2E session. */
    val e2eIdleTimeout: Duration = Protocol.E2E_IDLE_TIMEOUT,
    /** Accepted timestamp skew. */
    val skew: Duration = Protocol.TS_SKEW,
    /** Handshake rate limit per minute. */
    val handshakeRatePerMinute: Int = 10,
    /** Delay between reconnect attempts. */
    val reconnectDelay: Duration = Duration.parse("1s"),
) {
    /** Timeout of each pairing step (waiting for msg1, for msg3). */
    val pairingStepTimeout: Duration get() = pairingTimeout
}
