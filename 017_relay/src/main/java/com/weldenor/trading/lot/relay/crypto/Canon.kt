package com.weldenor.trading.lot.relay.crypto

/**
 * Längenpräfixierte Serialisierung für die Signatursubstanz.
 */
object Canon {

    /** Ganzzahl als 16 Bit, big-endian. */
    fun uint16be(v: Int): ByteArray {
        require(v in 0..0xFFFF) { "uint16 out of range: $v" }
        return byteArrayOf(((v ushr 8) and 0xFF).toByte(), (v and 0xFF).toByte())
    }

    /** Ganzzahl als 64 Bit, big-endian. */
    fun uint64be(v: Long): ByteArray {
        // Negative values are rejected, so the usable range is 0..Long.MAX_VALUE rather than the
        // full uint64 range.
        require(v >= 0) { "uint64 out of range: $v" }
        val out = ByteArray(8)
        for (i in 0 until 8) {
            // Byte i takes bits 63-8i down to 56-8i, so 0x0102 becomes 00 00 00 00 00 00 01 02.
            out[i] = ((v ushr (8 * (7 - i))) and 0xFF).toByte()
        }
        return out
    }

    /** Längenpräfix (uint16be) + Felddaten. */
    fun lp(b: ByteArray): ByteArray {
        // Fields longer than 65535 bytes fail in uint16be, so a field can never be truncated.
        return uint16be(b.size) + b
    }

    /** Längenpräfix ('uint16be') + UTF-8-Kodierung des Strings. */
    fun lp(s: String): ByteArray = lp(s.encodeToByteArray())

    /** concat(lp(feld_1), lp(feld_2), ...). */
    fun seq(vararg parts: ByteArray): ByteArray {
        var size = 0
        // Each part needs two prefix bytes plus its data, so [a, bc] gives 2+1 + 2+2 = 7 bytes.
        for (p in parts) size += 2 + p.size
        val out = ByteArray(size)
        var off = 0
        for (p in parts) {
            lp(p).copyInto(out, off)
            off += 2 + p.size
        }
        return out
    }

    /** uint16be(anzahl) ‖ concat(lp(elem_i)). Für Listen mit fester Reihenfolge. */
    fun listEnc(items: List<ByteArray>): ByteArray {
        // The element count comes first, so an empty list encodes as 00 00 and lists of different
        // lengths stay distinct.
        var out = uint16be(items.size)
        for (item in items) out += lp(item)
        return out
    }
}
