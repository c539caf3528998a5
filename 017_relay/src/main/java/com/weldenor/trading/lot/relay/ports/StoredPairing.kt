package com.weldenor.trading.lot.relay.ports

/**
 * Stored pairing state.
 */
class StoredPairing(
    val relayUrl: String,
    val hostId: ByteArray,
    val dIdPub: ByteArray,
    val lookupKey: ByteArray,
    val grantScopes: Set<String> = emptySet(),
)
