package com.weldenor.trading.lot.relay.crypto

/**
 * Crypto-Abstraktion: die kryptographischen Primitive, die das Protokoll nutzt.
 */
interface CryptoProvider {

    /** Signaturschlüsselpaar: öffentlicher Schlüssel als Bytes und privater Schlüssel. */
    suspend fun generateSigningKeyPair(): Pair<ByteArray, SigningPrivateKey>

    /** Ephemeres Kex-Schlüsselpaar für die gegebene Suite. */
    suspend fun generateKexKeyPair(suite: SuiteId): KexKeyPair

    /**
     * The byte format of the signature is left to the implementation; EcdsaSignatureFormat
     * converts between DER and P1363.
     */
    suspend fun sign(key: SigningPrivateKey, data: ByteArray): ByteArray
    suspend fun verify(spki: ByteArray, sig: ByteArray, data: ByteArray): Boolean

    /**
     * Rohes ECDH-Geheimnis mit dem öffentlichen Schlüssel der Gegenseite.
     */
    suspend fun kex(priv: KexPrivateKey, peerSpki: ByteArray, suite: SuiteId): ByteArray

    /**
     * Returns the 32-byte MAC that Hkdf relies on for its block size.
     */
    suspend fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray

    suspend fun aeadSeal(
        suite: SuiteId,
        key: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
        pt: ByteArray,
    ): ByteArray

    /**
     * The contract expects an authentication failure to surface as an exception or error rather
     * than returning plaintext.
     */
    suspend fun aeadOpen(
        suite: SuiteId,
        key: ByteArray,
        nonce: ByteArray,
        aad: ByteArray,
        ct: ByteArray,
    ): ByteArray?

    /**
     * Not a suspend function, so callers can use it synchronously.
     */
    fun randomBytes(n: Int): ByteArray
    suspend fun sha256(data: ByteArray): ByteArray
}
