package com.weldenor.trading.lot.relay.engine

import com.weldenor.trading.lot.relay.crypto.SuiteId
import com.weldenor.trading.lot.relay.protocol.Protocol
import kotlin.time.Duration

/** Controller engine tunables + identity strings (protocol values as defaults). */
class ControllerEngineConfig(
    /** Suites offered by the controller. */
    val offeredSuites: List<SuiteId> = listOf(SuiteId.S1),
    val requestTimeout: Duration = Protocol.REQUEST_TIMEOUT,
    val handshakeTimeout: Duration = Protocol.HANDSHAKE_TIMEOUT,
    val pairingStepTimeout: Duration = Protocol.PAIRING_STEP_TIMEOUT,
    /** Informational device label. */
    val label: String = "Controller",
    /** Informational user-agent string. */
    val ua: String = "",
)
