package com.weldenor.trading.common.cache

import kotlin.time.Instant

/** What loading a cache entry gave: a [Value], or [Absent] with the reason the source has none. */
sealed class Loaded<out V : Any> {
    /**
     * Holds the loaded value; an entry is non-null in [CacheEntry.value] only for this case.
     */
    data class Value<out V : Any>(val value: V) : Loaded<V>()
    /**
     * Absent is a result, not an error: it is cached with its own refresh and expiry times like a
     * value. Being Loaded<Nothing>, it fits a Loaded of any value type.
     */
    data class Absent(val reason: String) : Loaded<Nothing>()
}

/** A cached result with when it was loaded, when it is due for a refresh and when it expires (never when null). */
data class CacheEntry<out V : Any>(
    val loaded: Loaded<V>,
    val loadedAt: Instant,
    val refreshAt: Instant,
    val expiresAt: Instant?,
) {
    /** The value, or null for an absent entry. */
    val value: V? get() = (loaded as? Loaded.Value<V>)?.value
}

/** When a cache refreshes and drops its entries. */
interface CachePolicy<V : Any> {
    /** When the entry just loaded for [key] is to be loaded again. */
    fun refreshAt(key: String, loaded: Loaded<V>, now: Instant): Instant

    /** When the entry just loaded for [key] is dropped; null keeps it. */
    fun expiresAt(key: String, loaded: Loaded<V>, now: Instant): Instant?

    /** Whether the due [entry] may be loaded again; one that may not stays as it is until it expires. */
    fun refreshable(key: String, entry: CacheEntry<V>, now: Instant): Boolean
}

/** Counters of a cache since its start. */
data class CacheStats(
    val name: String,
    val entries: Int,
    val hits: Long,
    val misses: Long,
    val refreshes: Long,
    val loadFailures: Long,
)
