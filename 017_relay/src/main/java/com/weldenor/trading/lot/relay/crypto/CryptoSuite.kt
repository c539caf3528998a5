package com.weldenor.trading.lot.relay.crypto

/**
 * Parameter einer Crypto-Suite: Kennung, Nonce-Länge und ob die Nonce zufällig erzeugt wird.
 */
data class CryptoSuite(
    val id: SuiteId,
    val nonceLength: Int,
    val randomNonce: Boolean,
)
