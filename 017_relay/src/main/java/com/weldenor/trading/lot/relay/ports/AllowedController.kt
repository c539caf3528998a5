package com.weldenor.trading.lot.relay.ports

import kotlin.time.Instant

/** Allowlist-Eintrag eines Controllers. */
class AllowedController(
    val cIdPub: ByteArray,
    val label: String,
    val scopes: Set<String>,
    val lookupKey: ByteArray,
    val status: PairStatus,
    val createdAt: Instant,
    val lastSeenAt: Instant?,
    val revoked: Boolean,
    val expiresAt: Instant?,
    val armedUntil: Instant?,
) {
    /** Kopie mit geänderten veränderlichen Feldern; Schlüssel, Lookup-Key und Anlagezeit bleiben. */
    fun copy(
        label: String = this.label,
        scopes: Set<String> = this.scopes,
        status: PairStatus = this.status,
        lastSeenAt: Instant? = this.lastSeenAt,
        revoked: Boolean = this.revoked,
        expiresAt: Instant? = this.expiresAt,
        armedUntil: Instant? = this.armedUntil,
    ): AllowedController = AllowedController(
        cIdPub, label, scopes, lookupKey, status, createdAt, lastSeenAt, revoked, expiresAt, armedUntil,
    )
}
