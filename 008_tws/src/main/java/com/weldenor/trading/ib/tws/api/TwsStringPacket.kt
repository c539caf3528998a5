package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.ib.tws.api.stream.TwsCharset

/**
 * Hilfsklasse zum Zusammenbauen von TWS-Request-Paketen, die aus Strings bestehen.
 *
 * Standardmaessig wird die "Laenge" (Anzahl Bytes) des enthaltenen Strings Big-Endian als 4-Byte-Integer
 * vorangestellt (siehe [prependSize]).
 *
 * @param prependSize Wenn gesetzt wird ein 4-Byte-Laengenfeld vorangestellt (Big-Endian)! (Default: True).
 */
class TwsStringPacket(var prependSize: Boolean = true) {
    private val builder = StringBuilder()

    /**
     * Haengt einen String an. Bei [nullTerminated] == True (Default) wird anschliessend noch ein NUL-Byte
     * (value=0) angehaengt.
     */
    fun append(str: String, nullTerminated: Boolean = true) {
        builder.append(str)
        if (nullTerminated) builder.append('\u0000')
    }

    fun append(flag: Boolean) {
        append(if (flag) "1" else "0", false)
    }

    fun append(n: Int) {
        append(n.toString(), false)
    }

    fun toByteArray(): ByteArray {
        val ret = TwsCharset.ISO_8859_1.encode(builder.toString())
        var idx = 0
        val fullRet: ByteArray
        if (prependSize) {
            fullRet = ByteArray(ret.size + 4)
            // The prefix counts only the payload bytes, not its own 4 bytes.
            intToBigEndian(ret.size).copyInto(fullRet, idx)
            idx += 4
        } else
            fullRet = ByteArray(ret.size)
        ret.copyInto(fullRet, idx)
        return fullRet
    }

    /**
     * Haengt bereits ISO-8859-1-kodierte Bytes an.
     *
     * Wirft eine [IllegalArgumentException], wenn sich die Bytes nicht verlustfrei als ISO 8859-1
     * darstellen lassen.
     */
    fun appendRaw(array: ByteArray) {
        // Round-trips the bytes through a string so raw data can share the one StringBuilder; the
        // check rejects bytes the round trip would alter.
        val s = array.toIso8859String()
        builder.append(s)
        val arr1 = TwsCharset.ISO_8859_1.encode(s)
        require(arr1.contentEquals(array)) {
            "arr1 = ${arr1.toHexString()}, arr2 = ${array.toHexString()}"
        }
    }

    override fun toString(): String {
        return builder.toString()
    }
}
