package com.weldenor.trading.ib.tws.contract.cache.serializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import org.ehcache.spi.serialization.Serializer
import java.nio.ByteBuffer

/**
 * A nullable version of [JsonEhcacheSerializer] that handles null values.
 *
 * Null values are serialized as empty ByteBuffers (zero bytes).
 *
 * Usage:
 * ```kotlin
 * val serializer = NullableJsonEhcacheSerializer(MyOptionalData.serializer())
 * ```
 *
 * @param T The type to serialize/deserialize (must be @Serializable)
 * @property delegate The underlying [JsonEhcacheSerializer] for non-null values
 */
class NullableJsonEhcacheSerializer<T : Any>(
    kSerializer: KSerializer<T>,
    json: Json = Json { encodeDefaults = true; explicitNulls = false },
) : Serializer<T?> {

    // Non-null values share the base serializer's JSON format and error wrapping.
    private val delegate = JsonEhcacheSerializer(kSerializer, json)

    /**
     * Serializes an object (or null) to a ByteBuffer.
     *
     * - If obj is null: returns an empty ByteBuffer
     * - Otherwise: delegates to the base JsonEhcacheSerializer JSON logic
     *
     * @param objectToSerialize The object to serialize (may be null)
     * @return ByteBuffer containing the serialized data (zero bytes if null)
     * @throws SerializerException if serialization of non-null value fails
     */
    override fun serialize(objectToSerialize: T?): ByteBuffer {
        // Null is stored as zero bytes; non-null JSON output is never empty, so the two cannot
        // collide.
        return if (objectToSerialize == null) {
            ByteBuffer.allocate(0)
        } else {
            delegate.serialize(objectToSerialize)
        }
    }

    /**
     * Deserializes a ByteBuffer back to an object (or null).
     *
     * - If buffer is empty (zero bytes remaining): returns null
     * - Otherwise: delegates to base JsonEhcacheSerializer JSON logic
     *
     * @param binary The ByteBuffer containing the serialized data
     * @return The deserialized object, or null if buffer was empty
     * @throws SerializerException if deserialization of non-null value fails
     */
    override fun read(binary: ByteBuffer): T? {
        // Zero remaining bytes, including a buffer already fully consumed, reads as null.
        return if (!binary.hasRemaining()) {
            null
        } else {
            // This advances the caller's buffer to its limit, as in the base serializer.
            delegate.read(binary)
        }
    }

    /**
     * Checks if two serialized representations are equal (nullable-aware).
     *
     * @param obj The object to compare (may be null)
     * @param binary The ByteBuffer containing the serialized data
     * @return true if obj equals the deserialized version of binary
     * @throws SerializerException if deserialization fails
     */
    override fun equals(obj: T?, binary: ByteBuffer?): Boolean {
        // Unlike the base serializer, a null obj equals an empty buffer; a null buffer is still
        // never equal.
        if (binary == null) return false
        // The duplicate keeps the caller's buffer position untouched; decode errors propagate
        // unwrapped here.
        return obj == read(binary.duplicate())
    }
}
