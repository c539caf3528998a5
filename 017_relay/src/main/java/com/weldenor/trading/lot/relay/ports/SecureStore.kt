package com.weldenor.trading.lot.relay.ports

import com.weldenor.trading.lot.relay.crypto.SigningPrivateKey

/**
 * Secure storage for device identity, host key, and host registration token.
 */
interface SecureStore {
    /**
     * Returns the existing identity keypair, or generates and persists a new one.
     * @return Pair of (publicKey, privateKey)
     */
    suspend fun loadOrCreateIdentity(): Pair<ByteArray, SigningPrivateKey>?

    /**
     * Returns the host key, generating and persisting it if absent.
     */
    suspend fun loadOrCreateHostKey(): ByteArray?

    /**
     * Returns the host registration token, generating and persisting it if absent.
     */
    suspend fun loadOrCreateHostRegToken(): ByteArray?
}
