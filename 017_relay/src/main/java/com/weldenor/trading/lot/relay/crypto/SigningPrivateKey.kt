package com.weldenor.trading.lot.relay.crypto

/**
 * Undurchsichtiger Signatur-Key.
 */
public interface SigningPrivateKey
