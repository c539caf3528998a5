/*
 * Decodes the TWS wire format from bytes supplied by implementers through readRawByte, which every
 * other reader calls directly or through readString. Text fields are zero-terminated, and numeric,
 * boolean and tag-value readers parse that text, turning empty fields and max-value sentinels into
 * null. Each call consumes bytes, so fields must be read in the order they were sent.
 */
package com.weldenor.trading.ib.tws.api.stream

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.toXBigNum
import java.nio.charset.Charset

/**
 * Wrapper for TWS input stream API
 */
interface TwsInputStream {

    suspend fun readRawByte(): Byte

    // Reads a zero-terminated string; an empty string is returned as null
    suspend fun readString(charset: Charset = Charsets.ISO_8859_1): String? {
        var lastByte: Byte
        val bytes = mutableListOf<Byte>()
        do {
            lastByte = readRawByte()
            // The zero terminator is consumed but never stored.
            if (lastByte.compareTo(0) != 0) bytes += lastByte
        } while (lastByte.compareTo(0) != 0)

        val readStr = String(bytes.toByteArray(), charset)
        return readStr.ifEmpty { null }
    }

    suspend fun readStringNotNull(charset: Charset = Charsets.ISO_8859_1) = requireNotNull(readString(charset))

    // Double.MAX_VALUE stands for an unset value
    suspend fun readDecimal(): XBigNum? = readString()?.takeIf { it != Double.MAX_VALUE.toString() }?.toXBigNum()

    /**
     * Here the sentinel fails the require check with IllegalArgumentException instead of becoming
     * null.
     */
    suspend fun readDecimalNotNull(): XBigNum = readStringNotNull().also { require(it != Double.MAX_VALUE.toString()) }.toXBigNum()

    // Int.MAX_VALUE stands for an unset value
    suspend fun readInt() = readString()?.takeIf { it != Int.MAX_VALUE.toString() }?.toInt()

    suspend fun readIntNotNull() = readStringNotNull().also { require(it != Int.MAX_VALUE.toString()) }.toInt()

    suspend fun readLong() = readString()?.toLong()

    suspend fun readLongNotNull() = readStringNotNull().toLong()

    // Big-endian 4-byte integer
    suspend fun readRawInt(): Int {
        val ch1 = readRawByte().toUByte()
        val ch2 = readRawByte().toUByte()
        val ch3 = readRawByte().toUByte()
        val ch4 = readRawByte().toUByte()

        // Bytes 0x00 0x00 0x01 0x02 give (1 * 256) + 2 = 258; converting to UByte first keeps a
        // byte like -1 counted as 255.
        return (((ch1.toUInt() * 256u + ch2.toUInt()) * 256u + ch3.toUInt()) * 256u + ch4.toUInt()).toInt()
    }

    suspend fun readByteArray(length: Int): ByteArray {
        val bytes = mutableListOf<Byte>()
        repeat(length) {
            bytes += readRawByte()
        }
        return bytes.toByteArray()
    }

    /**
     * Any non-zero number is true; non-numeric text throws NumberFormatException.
     */
    suspend fun readBoolean() = readString()?.toInt()?.let { it != 0 }

    suspend fun readBooleanNotNull() = readStringNotNull().toInt() != 0

    suspend fun readTagValues() = readString()
        ?.split(';')
        ?.filter { it.isNotEmpty() }
        ?.associate {
            // "a=1;b=2;" yields {a=1, b=2}; an entry without '=' throws IndexOutOfBoundsException,
            // and a repeated key keeps its last value.
            val mapping = it.split('=')
            mapping[0] to mapping[1]
        }
        ?: mapOf()

}
