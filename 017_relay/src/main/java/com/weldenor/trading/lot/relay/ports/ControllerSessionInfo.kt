package com.weldenor.trading.lot.relay.ports

import com.weldenor.trading.lot.relay.crypto.SuiteId

import kotlin.time.Instant

/** Sitzungsdaten eines Controllers, wie Policy und Dispatcher sie brauchen. */
class ControllerSessionInfo(
    val streamId: String,
    val cIdPub: ByteArray,
    val label: String,
    val scopes: Set<String>,
    val chosenSuite: SuiteId,
    val since: Instant,
    val lastActiveAt: Instant,
)
