/*
 * Encodes values as zero-terminated text fields over one abstract byte sink that implementers
 * supply through writeRawByte and flush. Each typed writer converts its value to text and goes
 * through writeString or writeStringNotNull, which write the encoded bytes and then a zero byte.
 * writeRawInt and writeByteArray instead write bytes with no terminator.
 */
package com.weldenor.trading.ib.tws.api.stream

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.intToBigEndian

interface TwsOutputStream {

    suspend fun writeRawByte(b: Byte)

    suspend fun flush()
    fun isClosed(): Boolean = false

    // Writes the encoded string followed by a terminating zero byte
    suspend fun writeStringNotNull(s: String, charset: TwsCharset = TwsCharset.ISO_8859_1) {
        val stringBytes = charset.encode(s)
        val nullBytes = byteArrayOf(0)

        stringBytes.forEach {
            writeRawByte(it)
        }

        nullBytes.forEach {
            writeRawByte(it)
        }
    }

    suspend fun writeInt(n: Int?) {
        return writeString(n?.toString())
    }

    suspend fun writeIntMaxAsNull(n: Int?) {
        // A null becomes "2147483647", so it never produces an empty field.
        writeStringNotNull(n?.toString() ?: Int.MAX_VALUE.toString())
    }

    suspend fun writeLong(l: Long?) {
        return writeString(l?.toString())
    }

    suspend fun writeDecimal(bigNum: XBigNum?) {
        writeString(bigNum?.toString())
    }

    suspend fun writeDecimalMaxAsNull(bigNum: XBigNum?) {
        writeStringNotNull(bigNum?.toString() ?: Double.MAX_VALUE.toString())
    }

    suspend fun writeString(str: String?, charset: TwsCharset = TwsCharset.ISO_8859_1) {
        // A null becomes an empty field, a lone zero byte.
        val strToWrite: String = str ?: ""
        return writeStringNotNull(strToWrite, charset)
    }

    suspend fun writeByteArray(arr: ByteArray) {
        arr.forEach {
            writeRawByte(it)
        }
    }

    /**
     * No terminator is added, unlike the text writers.
     */
    suspend fun writeRawInt(n: Int) {
        writeByteArray(intToBigEndian(n))
    }

    suspend fun writeBoolean(flag: Boolean?) {
        return writeString(
            when (flag) {
                false -> "0"
                true -> "1"
                else -> null
            }
        )
    }

    /**
     * For example, {a=1, b=2} gives "a=1;b=2;" in map iteration order, and an empty map gives an
     * empty field.
     */
    suspend fun writeTagValues(tagValues: Map<String, String>) {
        return writeString(tagValues.map { (tag, value) -> "$tag=$value;" }.joinToString(""))
    }

}
