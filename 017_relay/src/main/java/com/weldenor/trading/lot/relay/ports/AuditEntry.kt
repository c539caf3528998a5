package com.weldenor.trading.lot.relay.ports

import com.weldenor.trading.lot.relay.crypto.SuiteId

import kotlin.time.Instant

/** Eine Audit-Zeile. */
class AuditEntry(
    val ts: Instant,
    val cIdFingerprint: String,
    val label: String,
    val streamId: String,
    val chosenSuite: SuiteId,
    val cmd: String,
    val id: String,
    val argsSummary: String,
    val policy: PolicyResult,
    val confirm: ConfirmResult,
    val outcome: String,
)
