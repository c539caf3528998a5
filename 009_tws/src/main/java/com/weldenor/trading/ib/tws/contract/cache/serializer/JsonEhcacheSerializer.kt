package com.weldenor.trading.ib.tws.contract.cache.serializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.ehcache.spi.serialization.Serializer
import org.ehcache.spi.serialization.SerializerException
import java.nio.ByteBuffer

/**
 * A generic Ehcache 3.x serializer using kotlinx.serialization JSON.
 *
 * This serializer converts objects to JSON strings, then encodes them as UTF-8 byte arrays
 * for storage in Ehcache's ByteBuffer format.
 *
 * Key Features:
 * - Works with any kotlinx-serializable class
 * - Human-readable JSON format (easier debugging than binary)
 * - Thread-safe (Json instances are immutable)
 *
 * Usage:
 * ```kotlin
 * val serializer = JsonEhcacheSerializer(MyData.serializer())
 * cacheManager.createCache("myCache",
 *     CacheConfigurationBuilder.newCacheConfigurationBuilder(
 *         Long::class.java,
 *         MyData::class.java,
 *         ResourcePoolsBuilder.heap(10).offheap(100, MemoryUnit.MB).disk(1, MemoryUnit.GB)
 *     ).withValueSerializer(serializer)
 * )
 * ```
 *
 * @param T The type to serialize/deserialize (must be @Serializable)
 * @property kSerializer The kotlinx.serialization serializer for type T
 * @property json The Json configuration (defaults to encodeDefaults=true, explicitNulls=false)
 */
class JsonEhcacheSerializer<T : Any>(
    private val kSerializer: KSerializer<T>,
    private val json: Json = Json {
        /**
         * Defaults are written out, so a cached value still carries every field even when it
         * equals the class default.
         */
        encodeDefaults = true
        /**
         * Null properties are left out of the JSON instead of written as null.
         */
        explicitNulls = false
    },
) : Serializer<T> {

    /**
     * Serializes an object to a ByteBuffer.
     *
     * Process: Object → JSON String → UTF-8 Bytes → ByteBuffer
     *
     * @param objectToSerialize The object to serialize (must not be null)
     * @return ByteBuffer containing the UTF-8 encoded JSON
     * @throws SerializationException if serialization fails
     */
    override fun serialize(objectToSerialize: T): ByteBuffer {
        // kotlinx SerializationException passes through as is; any other failure becomes an
        // Ehcache SerializerException naming the runtime type.
        return try {
            val jsonString = json.encodeToString(kSerializer, objectToSerialize)
            // The JSON text becomes the buffer's whole content; read decodes from position to
            // limit, matching this layout.
            ByteBuffer.wrap(jsonString.toByteArray(Charsets.UTF_8))
        } catch (e: SerializationException) {
            // Re-throw kotlinx serialization errors
            throw e
        } catch (e: Exception) {
            // Wrap unexpected errors
            throw SerializerException(
                "Unexpected error during serialization of type ${objectToSerialize::class.qualifiedName}",
                e,
            )
        }
    }

    /**
     * Deserializes a ByteBuffer back to an object.
     *
     * Process: ByteBuffer → UTF-8 Bytes → JSON String → Object
     *
     * @param binary The ByteBuffer containing UTF-8 encoded JSON
     * @return The deserialized object
     * @throws SerializationException if JSON is malformed or doesn't match the expected schema
     * @throws SerializerException if ByteBuffer is invalid or corrupted
     */
    override fun read(binary: ByteBuffer): T {
        // Reading consumes the buffer: its position ends at the limit, so callers that need it
        // again must pass a duplicate.
        return try {
            // Extract bytes from ByteBuffer
            val bytes = ByteArray(binary.remaining())
            // Only the bytes between position and limit are decoded, so a buffer with a moved
            // position yields just the tail.
            binary.get(bytes)

            // Decode UTF-8 string
            val jsonString = String(bytes, Charsets.UTF_8)

            // Deserialize JSON
            json.decodeFromString(kSerializer, jsonString)
        } catch (e: SerializationException) {
            // Re-throw kotlinx serialization errors (JSON parsing, missing fields, etc.)
            throw e
        } catch (e: IllegalArgumentException) {
            // Other invalid argument errors
            throw SerializerException(
                "Invalid ByteBuffer or encoding error during deserialization",
                e,
            )
        } catch (e: Exception) {
            // Wrap unexpected errors
            throw SerializerException("Unexpected error during deserialization", e)
        }
    }

    /**
     * Checks if two serialized representations are equal.
     *
     * Deserializes the ByteBuffer and checks object equality.
     *
     * @param obj The object to compare
     * @param binary The ByteBuffer containing serialized form
     * @return true if obj equals the deserialized version of binary
     * @throws SerializerException if deserialization fails
     */
    override fun equals(obj: T?, binary: ByteBuffer?): Boolean {
        // A null on either side is never equal, even when both are null.
        if (obj == null || binary == null) return false

        // A SerializationException from read is not a SerializerException, so it falls to the last
        // branch and is wrapped.
        return try {
            // Duplicate the ByteBuffer to avoid affecting its position
            val duplicateBuffer = binary.duplicate()

            // Deserialize and compare
            val deserializedObj = read(duplicateBuffer)
            // Equality is the data class's equals after a full decode, not a byte comparison.
            obj == deserializedObj
        } catch (e: SerializerException) {
            // Re-throw serializer errors
            throw e
        } catch (e: Exception) {
            // Wrap unexpected errors
            throw SerializerException("Unexpected error during equals comparison", e)
        }
    }
}
