package com.weldenor.trading.lot.relay.crypto

import kotlinx.serialization.Serializable

/**
 * Protokoll-Crypto-Suite-Kennung.
 */
@Serializable
public enum class SuiteId(public val wire: String) {
    /**
     * Declaration order sets ordinal, which chooseSuite compares with minSuite; reordering changes
     * negotiation.
     */
    S1("S1"),
    S2("S2"),
    S3("S3"),
    ;

    /** UTF-8-Bytes der Wire-Kennung. */
    public val wireBytes: ByteArray get() = wire.encodeToByteArray()

    public companion object {
        /** Auflösung von der Wire-Kennung; null bei unbekannten Wire-Strings. */
        public fun fromWire(s: String): SuiteId? = entries.firstOrNull { it.wire == s }
    }
}
