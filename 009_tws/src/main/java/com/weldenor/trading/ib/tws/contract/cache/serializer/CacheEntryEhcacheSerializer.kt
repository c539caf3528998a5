/*
 * Converts cache entries to and from a flat byte layout for Ehcache, handing the wrapped value to
 * a separate serializer. `serialize` writes a presence flag, then a length-prefixed value block,
 * then two epoch-millisecond longs. `read` consumes these fields in the same order, so the two
 * methods must change together.
 */
package com.weldenor.trading.ib.tws.contract.cache.serializer

import com.weldenor.trading.ib.tws.contract.cache.CacheEntry
import org.ehcache.spi.serialization.Serializer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import kotlin.time.Instant

/**
 * An Ehcache [Serializer] for [CacheEntry] that delegates the inner value to another [Serializer].
 * Timestamps are stored as epoch milliseconds.
 */
public class CacheEntryEhcacheSerializer<V>(
    private val valueSerializer: Serializer<V>
): Serializer<CacheEntry<V>> {

    override fun serialize(cacheEntry: CacheEntry<V>): ByteBuffer {
        val bos = ByteArrayOutputStream()
        val out = DataOutputStream(bos)

        // When the flag is false, no length or value bytes follow, and `read` goes straight to the
        // timestamps.
        out.writeBoolean(cacheEntry.value != null)
        if (cacheEntry.value != null) {
            val valueBuf = valueSerializer.serialize(cacheEntry.value)
            val valueBytes = ByteArray(valueBuf.remaining())
            // Copying through a duplicate leaves the value buffer's position where the value
            // serializer left it.
            valueBuf.duplicate().get(valueBytes)
            // The length prefix lets `read` take exactly the value's bytes. For example, 12 value
            // bytes are stored as a 4-byte length followed by those 12 bytes.
            out.writeInt(valueBytes.size)
            out.write(valueBytes)
        }
        // Anything finer than milliseconds is dropped, so a read-back entry can differ from the
        // original.
        out.writeLong(cacheEntry.lastAccessAt.toEpochMilliseconds())
        out.writeLong(cacheEntry.refreshAt.toEpochMilliseconds())
        out.flush()
        return ByteBuffer.wrap(bos.toByteArray())
    }

    override fun read(binary: ByteBuffer): CacheEntry<V> {
        val bytes = ByteArray(binary.remaining())
        // Copying through a duplicate leaves the caller's buffer position unchanged.
        binary.duplicate().get(bytes)
        val inp = DataInputStream(ByteArrayInputStream(bytes))

        val hasValue = inp.readBoolean()
        val value = if (hasValue) {
            val valueSize = inp.readInt()
            val valueBytes = ByteArray(valueSize)
            inp.readFully(valueBytes)
            valueSerializer.read(ByteBuffer.wrap(valueBytes))
        } else null

        val lastAccessAt = Instant.fromEpochMilliseconds(inp.readLong())
        val refreshAt = Instant.fromEpochMilliseconds(inp.readLong())

        return CacheEntry(value, lastAccessAt, refreshAt)
    }

    override fun equals(cacheEntry: CacheEntry<V>, binary: ByteBuffer): Boolean {
        return try {
            val deserialized = read(binary)
            cacheEntry == deserialized
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Every instance is treated as equal, whatever value serializer it wraps.
     */
    override fun equals(other: Any?): Boolean = other is CacheEntryEhcacheSerializer<*>
    override fun hashCode(): Int = CacheEntryEhcacheSerializer::class.hashCode()
}
