package com.weldenor.trading.lot.relay.crypto

/**
 * HKDF-SHA256 (RFC 5869); HMAC-SHA256 kommt vom CryptoProvider.
 */
class Hkdf(private val provider: CryptoProvider) {

    /** PRK = HMAC-SHA256(salt, ikm). Leeres salt → 32 Null-Bytes. */
    suspend fun extract(salt: ByteArray, ikm: ByteArray): ByteArray {
        val s = if (salt.isEmpty()) ByteArray(32) else salt
        return provider.hmacSha256(s, ikm)
    }

    /** OKM der Länge [length] aus [prk]. length ≤ 255·32 (RFC-Grenze). */
    suspend fun expand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
        // 255 is the most blocks the one-byte counter allows; 32 is the HMAC-SHA256 output size.
        require(length <= 255 * 32) { "HKDF-Expand: length zu groß" }
        var t = ByteArray(0)
        var okm = ByteArray(0)
        var counter = 1
        while (okm.size < length) {
            // T(i) = HMAC(prk, T(i-1) ‖ info ‖ i), with T(0) empty; for 40 bytes this takes two
            // blocks cut to 40.
            t = provider.hmacSha256(prk, t + info + byteArrayOf(counter.toByte()))
            okm += t
            counter++
        }
        return okm.copyOfRange(0, length)
    }

    /** Komfort: extract + expand. */
    suspend fun derive(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray =
        expand(extract(salt, ikm), info, length)
}
