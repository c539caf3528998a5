package com.weldenor.trading.common.cache

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Where a cache keeps its entries between runs. */
interface CacheStore<V : Any> {
    /** The entries kept, by key; empty when there are none. */
    fun load(): Map<String, CacheEntry<V>>

    /** Replaces the entries kept by [entries]. */
    fun save(entries: Map<String, CacheEntry<V>>)
}

/** Opens the [CacheStore] of a cache by its name. */
sealed interface CacheStoreFactory {
    fun <V : Any> open(name: String, serializer: KSerializer<V>): CacheStore<V>

    /** Keeps nothing between runs. */
    data object InMemory : CacheStoreFactory {
        // load always gives an empty map and save discards its input, so every cache opened here
        // starts empty.
        override fun <V : Any> open(name: String, serializer: KSerializer<V>): CacheStore<V> = object : CacheStore<V> {
            override fun load(): Map<String, CacheEntry<V>> = emptyMap()
            override fun save(entries: Map<String, CacheEntry<V>>) {}
        }
    }

    /** Keeps each cache as the JSON file `<name>.json` in [directory]. */
    data class Files(val directory: String) : CacheStoreFactory {
        override fun <V : Any> open(name: String, serializer: KSerializer<V>): CacheStore<V> =
            FileCacheStore(Paths.get(directory).resolve("$name.json"), serializer)
    }
}

/**
 * Times are stored as epoch milliseconds, so finer parts of an instant are lost across a save and
 * load.
 */
@Serializable
private data class StoredEntry<V : Any>(
    val value: V? = null,
    val absentReason: String? = null,
    val loadedAt: Long,
    val refreshAt: Long,
    val expiresAt: Long? = null,
)

private val STORE_JSON = Json { ignoreUnknownKeys = true }

private class FileCacheStore<V : Any>(private val file: Path, valueSerializer: KSerializer<V>) : CacheStore<V> {
    private val serializer = MapSerializer(String.serializer(), StoredEntry.serializer(valueSerializer))

    /** A file that cannot be read (missing, damaged, of an older form) gives an empty cache. */
    override fun load(): Map<String, CacheEntry<V>> {
        if (!Files.exists(file)) return emptyMap()
        val stored = runCatching { STORE_JSON.decodeFromString(serializer, Files.readString(file)) }.getOrNull() ?: return emptyMap()
        // An entry without a value loads as Absent, with "absent" as its reason when none was
        // stored.
        return stored.mapValues { (_, e) ->
            CacheEntry(
                loaded = e.value?.let { Loaded.Value(it) } ?: Loaded.Absent(e.absentReason ?: "absent"),
                loadedAt = Instant.fromEpochMilliseconds(e.loadedAt),
                refreshAt = Instant.fromEpochMilliseconds(e.refreshAt),
                expiresAt = e.expiresAt?.let { Instant.fromEpochMilliseconds(it) },
            )
        }
    }

    /** Writes to a temporary file first, so a crash never leaves a half-written cache. */
    override fun save(entries: Map<String, CacheEntry<V>>) {
        val stored = entries.mapValues { (_, e) ->
            StoredEntry(
                value = e.value,
                absentReason = (e.loaded as? Loaded.Absent)?.reason,
                loadedAt = e.loadedAt.toEpochMilliseconds(),
                refreshAt = e.refreshAt.toEpochMilliseconds(),
                expiresAt = e.expiresAt?.toEpochMilliseconds(),
            )
        }
        file.parent?.let { Files.createDirectories(it) }
        // The temporary file lies in the same directory, since ATOMIC_MOVE fails when source and
        // target are on different file systems.
        val tmp = file.resolveSibling("${file.fileName}.tmp")
        Files.writeString(tmp, STORE_JSON.encodeToString(serializer, stored))
        // If the move throws, the temporary file remains, the previous cache file is left in
        // place, and the exception reaches the caller.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
