package com.weldenor.trading.lot.relay.crypto

/**
 * DER-SPKI-Validierung für P-256. Harter Prüfrand für jeden eingehenden Public-Key.
 */
public object SpkiValidation {
    /**
     * Unkomprimiertes P-256-Punktformat: erzwungene Gesamtlänge (91), OID-Prefix
     * (ecPublicKey / secp256r1), unkomprimierter Punkt (0x04 || X || Y).
     */
    private val P256_SPKI_PREFIX: ByteArray = byteArrayOf(
        0x30, 0x59, 0x30, 0x13, 0x06, 0x07, 0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(),
        0x3D, 0x02, 0x01, 0x06, 0x08, 0x2A, 0x86.toByte(), 0x48, 0xCE.toByte(), 0x3D,
        0x03, 0x01, 0x07, 0x03, 0x42, 0x00, 0x04,
    )

    /** Gesamtlänge eines kanonischen P-256-SPKI. */
    public const val P256_SPKI_LENGTH: Int = 91

    /** Ist [spki] ein kanonischer unkomprimierter P-256-SPKI? */
    public fun isCanonicalP256(spki: ByteArray): Boolean =
        spki.size == P256_SPKI_LENGTH &&
            P256_SPKI_PREFIX.indices.all { spki[it] == P256_SPKI_PREFIX[it] }

    /** Der 65-Byte-Punkt (0x04 || X || Y) eines kanonischen P-256-SPKI. */
    public fun rawPoint(spki: ByteArray): ByteArray {
        // Throws IllegalArgumentException instead of returning partial data for a wrong length or
        // prefix.
        require(isCanonicalP256(spki)) { "kein kanonischer P-256-SPKI" }
        // The 27-byte prefix already includes the 0x04 marker, so 91 − 27 = 64 bytes X||Y are
        // copied.
        return spki.copyOfRange(P256_SPKI_PREFIX.size, P256_SPKI_LENGTH)
    }

    /** Validiert einen Public-Key anhand der ausgehandelten [suite]. */
    public fun validateForSuite(spki: ByteArray, suite: SuiteId): Boolean = when (suite) {
        // This checks the encoding only, not whether the point lies on the curve;
        // P256PointValidation does that.
        SuiteId.S1 -> isCanonicalP256(spki)
        else -> false
    }
}
