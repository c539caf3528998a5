/*
 * Accumulates request fields as text and serializes them as ISO-8859-1 bytes, optionally prefixed
 * with a four-byte big-endian length. Strings get a NUL terminator by default, while booleans and
 * ints are appended as bare digits with no terminator.
 */
package com.weldenor.trading.ib.tws.api

class TwsStringPacket(
    var prependSize: Boolean = true,
) {
    private val builder = StringBuilder()

    fun append(str: String, nullTerminated: Boolean = true) {
        builder.append(str)
        if (nullTerminated) {
            builder.append(0.toChar())
        }
    }

    fun append(flag: Boolean) {
        return append(if (flag) "1" else "0", false)
    }

    fun append(n: Int) {
        return append(n.toString(), false)
    }

    fun toByteArray(): ByteArray {
        val str = builder.toString()
        val arr = str.toByteArray(Charsets.ISO_8859_1)
        val size = arr.size

        var offset = 0
        val toReturn = if (prependSize) {
            // With prependSize, a 3-byte body gives 7 bytes: 00 00 00 03, then the body.
            val tmp = ByteArray(4 + size)
            val bs = intToBigEndian(size)
            bs.copyInto(tmp)
            offset += bs.size
            tmp
        } else {
            ByteArray(size)
        }
        arr.copyInto(toReturn, offset)
        return toReturn
    }

    fun appendRaw(array: ByteArray) {
        val str = array.toIso8859String()
        builder.append(str)

        val arr1 = str.toByteArray(Charsets.ISO_8859_1)
        val arr2 = array
        // The check runs after the text is appended, so a failure leaves it in the builder.
        require(arr1.contentEquals(arr2)) {
            "arr1 = ${arr1.toHexString()}, arr2 = ${arr2.toHexString()}"
        }
    }

    override fun toString() = builder.toString()
}
