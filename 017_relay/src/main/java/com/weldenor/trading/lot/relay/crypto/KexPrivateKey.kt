package com.weldenor.trading.lot.relay.crypto

/**
 * Undurchsichtiger ECDH-P-256-Anlauf-Key.
 */
public interface KexPrivateKey
