/*
 * Converts P-256 ECDSA signatures between DER, a SEQUENCE of two INTEGERs r and s, and P1363, two
 * 32-byte big-endian components back to back. derToP1363 reads r and s with a local reader that
 * advances a shared position, rejects trailing bytes, then pads or trims each component.
 * p1363ToDer splits the 64 bytes and encodes each half with derInteger.
 */
package com.weldenor.trading.lot.relay.crypto

import java.math.BigInteger

/**
 * ECDSA-Signaturformatumwandlung zwischen DER und P1363 (r ‖ s mit fester Komponentenlänge).
 */
object EcdsaSignatureFormat {

    private const val COMPONENT_LENGTH = 32 // P-256

    /** DER-Signatur nach fester Komponentenlänge (P1363) überführen. */
    fun derToP1363(der: ByteArray): ByteArray {
        var pos = 0
        require(der.size > 2 && der[pos++] == 0x30.toByte()) { "keine DER-SEQUENCE" }
        var seqLen = der[pos++].toInt() and 0xFF
        // Only the one-byte long form 0x81 is read here; any other length byte is taken as is and
        // must then match the check below.
        if (seqLen == 0x81) seqLen = der[pos++].toInt() and 0xFF  // Langform der Länge
        require(pos + seqLen == der.size) { "DER-Länge inkonsistent" }

        fun readInteger(): BigInteger {
            require(der[pos++] == 0x02.toByte()) { "kein DER-INTEGER" }
            val len = der[pos++].toInt() and 0xFF
            // Up to 33 bytes allows a full 32-byte value preceded by a 0x00 sign byte.
            require(len in 1..33 && pos + len <= der.size) { "INTEGER-Länge ungültig" }
            val bytes = der.copyOfRange(pos, pos + len)
            pos += len
            return BigInteger(1, bytes) // positiv interpretieren
        }

        val r = readInteger()
        val s = readInteger()
        require(pos == der.size) { "DER: überschüssige Bytes" }
        return fixedLength(r) + fixedLength(s)
    }

    /** P1363-Signatur (fester Komponentenlänge) als DER-Sequenz ausdrücken. */
    fun p1363ToDer(p1363: ByteArray): ByteArray {
        require(p1363.size == COMPONENT_LENGTH * 2) { "P1363-Signatur muss exakt 64 Byte sein" }
        val r = BigInteger(1, p1363.copyOfRange(0, COMPONENT_LENGTH))
        val s = BigInteger(1, p1363.copyOfRange(COMPONENT_LENGTH, COMPONENT_LENGTH * 2))

        val content = derInteger(r) + derInteger(s)
        // Two INTEGERs of at most 33 bytes plus their 2-byte headers give at most 70, so the
        // length fits the single-byte short form.
        require(content.size <= 0x7F) { "unerwartete Signaturlänge" }
        return byteArrayOf(0x30, content.size.toByte()) + content
    }

    /** Führende 0x00-Bytes entfernen, auf links aufgefüllte feste Komponentenlänge bringen. */
    private fun fixedLength(v: BigInteger): ByteArray {
        val raw = v.toByteArray()
        val trimmed = when {
            raw.size == COMPONENT_LENGTH -> raw
            // A component with its top bit set comes back as 33 bytes starting with 0x00; that
            // byte is dropped. A 31-byte value instead gets one zero byte on the left.
            raw.size == COMPONENT_LENGTH + 1 && raw[0] == 0.toByte() -> raw.copyOfRange(1, raw.size)
            raw.size < COMPONENT_LENGTH -> ByteArray(COMPONENT_LENGTH - raw.size) + raw
            else -> throw IllegalArgumentException("Signaturkomponente zu groß")
        }
        return trimmed
    }

    private fun derInteger(v: BigInteger): ByteArray {
        // The minimal two's-complement form adds 0x00 exactly when the top bit is set, so the
        // INTEGER stays positive; zero encodes as the single byte 0x00.
        val bytes = v.toByteArray()            // enthält evtl. führende 0x00-Byte
        return byteArrayOf(0x02, bytes.size.toByte()) + bytes
    }
}
