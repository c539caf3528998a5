package com.weldenor.trading.ib.tws.api

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.ib.tws.api.stream.TwsInputStream
import com.weldenor.trading.ib.tws.api.stream.TwsOutputStream

/**
 * Reads or writes the fields of one long message through the same sequence of calls, so that reader and
 * writer cannot drift apart: in read mode each call reads a field from the stream into [values], in write
 * mode it writes the field from [values]. Either way it returns the field's value, so later conditions can
 * depend on it.
 */
internal class TwsFieldCodec private constructor(
    private val istream: TwsInputStream?,
    private val ostream: TwsOutputStream?,
    val values: MutableMap<String, Any?>,
) {
    /**
     * True when built with an input stream; in that mode every field call reads rather than
     * writes.
     */
    val reading: Boolean get() = istream != null

    suspend fun int(name: String): Int? {
        // In write mode an absent name writes null. A value of the wrong type fails the cast here.
        if (istream != null) values[name] = istream.readInt() else ostream!!.writeInt(values[name] as Int?)
        return values[name] as Int?
    }

    /** An int that TWS sends as Int.MAX_VALUE when unset. */
    suspend fun intMax(name: String): Int? {
        if (istream != null) values[name] = istream.readInt() else ostream!!.writeIntMaxAsNull(values[name] as Int?)
        return values[name] as Int?
    }

    suspend fun long(name: String): Long? {
        if (istream != null) values[name] = istream.readLong() else ostream!!.writeLong(values[name] as Long?)
        return values[name] as Long?
    }

    suspend fun str(name: String): String? {
        if (istream != null) values[name] = istream.readString() else ostream!!.writeString(values[name] as String?)
        return values[name] as String?
    }

    suspend fun dec(name: String): XBigNum? {
        if (istream != null) values[name] = istream.readDecimal() else ostream!!.writeDecimal(values[name] as XBigNum?)
        return values[name] as XBigNum?
    }

    /** A decimal that TWS sends as Double.MAX_VALUE when unset. */
    suspend fun decMax(name: String): XBigNum? {
        if (istream != null) values[name] = istream.readDecimal() else ostream!!.writeDecimalMaxAsNull(values[name] as XBigNum?)
        return values[name] as XBigNum?
    }

    suspend fun bool(name: String): Boolean? {
        if (istream != null) values[name] = istream.readBoolean() else ostream!!.writeBoolean(values[name] as Boolean?)
        return values[name] as Boolean?
    }

    /** A count followed by that many entries, each read or written by [entry] into its own map. */
    suspend fun list(name: String, entry: suspend TwsFieldCodec.() -> Unit): List<Map<String, Any?>> {
        if (istream != null) {
            // A null count reads as an empty list.
            val count = istream.readInt() ?: 0
            // Each entry reads into its own map from the same stream, so the entries' fields
            // follow the count in order.
            values[name] = List(count) { TwsFieldCodec(istream, null, linkedMapOf()).also { it.entry() }.values }
        } else {
            @Suppress("UNCHECKED_CAST")
            val entries = values[name] as List<Map<String, Any?>>? ?: emptyList()
            ostream!!.writeInt(entries.size)
            // The codec takes a mutable map, and the copy keeps the caller's entry map unchanged.
            entries.forEach { TwsFieldCodec(null, ostream, it.toMutableMap()).entry() }
        }
        @Suppress("UNCHECKED_CAST")
        return values[name] as List<Map<String, Any?>>? ?: emptyList()
    }

    companion object {
        /**
         * The map is insertion-ordered, so its keys come out in the order the fields were read.
         */
        suspend fun read(istream: TwsInputStream, fields: suspend TwsFieldCodec.() -> Unit): Map<String, Any?> =
            TwsFieldCodec(istream, null, linkedMapOf()).also { it.fields() }.values

        suspend fun write(ostream: TwsOutputStream, values: Map<String, Any?>, fields: suspend TwsFieldCodec.() -> Unit) {
            TwsFieldCodec(null, ostream, values.toMutableMap()).fields()
        }
    }
}
