package com.weldenor.trading.lot.relay.crypto

/**
 * CryptoSuite-Registry. Implementiert ist nur `S1`
 * (P-256 ECDH/ECDSA + AES-GCM + HMAC-SHA256).
 */
public object SuiteRegistry {
    /**
     * Nur tatsächlich implementierte Suites; nicht implementierte scheitern bei [get]
     * fail-closed.
     */
    private val suites: Map<SuiteId, CryptoSuite> = mapOf(
        SuiteId.S1 to CryptoSuite(
            SuiteId.S1,
            12,
            false,
        ),
    )

    /** Die implementierten Suites. */
    public val implemented: Set<SuiteId> get() = suites.keys

    /** Löst eine implementierte Suite auf; Unsupported wirft (fail-closed, nie leise Suite 1). */
    public operator fun get(id: SuiteId): CryptoSuite =
        suites[id] ?: throw IllegalArgumentException("Suite ${id.wire} ist nicht implementiert")

    /** Ist die Suite im Live-Pfad benutzbar? */
    public fun isImplemented(id: SuiteId): Boolean = id in suites

    /**
     * 12-Byte-AES-GCM-Nonce: 4 Null-Bytes, gefolgt vom Zähler als 8 Byte Big-Endian.
     */
    public fun counterNonce(counter: Long): ByteArray = ByteArray(4) + Canon.uint64be(counter)
}
