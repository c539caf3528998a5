package com.weldenor.trading.common.cache

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.slf4j.LoggerFactory

/**
 * A cache of entries by string key that loads what it lacks through [loader] and keeps it in [store].
 * Due entries are loaded again in the background (every [sweepEvery]); until then the old value is served.
 * Expired entries are dropped. The background work runs in a child of [parentContext]'s job.
 */
class ContractCache<V : Any>(
    val name: String,
    private val store: CacheStore<V>,
    private val policy: CachePolicy<V>,
    private val loader: suspend (String) -> Loaded<V>,
    private val clock: Clock = Clock.System,
    parentContext: CoroutineContext,
    private val sweepEvery: Duration = 1.minutes,
) {
    private val entries = ConcurrentHashMap<String, CacheEntry<V>>()
    private val loadLocks = ConcurrentHashMap<String, Mutex>()
    private val scope = CoroutineScope(parentContext + SupervisorJob(parentContext[Job]))
    private var sweeper: Job? = null

    @Volatile
    private var dirty = false
    private val hits = AtomicLong()
    private val misses = AtomicLong()
    private val refreshes = AtomicLong()
    private val loadFailures = AtomicLong()

    val stats: CacheStats
        get() = CacheStats(name, entries.size, hits.get(), misses.get(), refreshes.get(), loadFailures.get())

    /** Reads the stored entries and starts the background refresh. */
    fun start() {
        val now = clock.now()
        entries.putAll(store.load().filterValues { !it.isExpired(now) })
        sweeper = scope.launch {
            while (isActive) {
                delay(sweepEvery)
                sweep()
            }
        }
    }

    /** Stops the background work and stores the entries. */
    fun close() {
        scope.coroutineContext[Job]?.cancel()
        saveIfDirty()
    }

    /** The entry for [key], loaded through the loader when there is none (or it has expired). */
    suspend fun getOrLoad(key: String): Loaded<V> {
        current(key)?.let { hits.incrementAndGet(); return it.loaded }
        misses.incrementAndGet()
        return lockFor(key).withLock {
            // Another caller may have loaded it while this one waited.
            current(key)?.loaded ?: load(key).loaded
        }
    }

    /** The entry for [key] if there is one; never loads. */
    fun get(key: String): Loaded<V>? = current(key)?.loaded

    /** Sets the entry for [key] to [value] as if just loaded. */
    fun put(key: String, value: V) {
        entries[key] = entryOf(key, Loaded.Value(value), clock.now())
        dirty = true
    }

    /** Drops all entries. */
    fun invalidate() {
        entries.clear()
        dirty = true
        saveIfDirty()
    }

    private fun current(key: String): CacheEntry<V>? =
        entries[key]?.takeUnless { it.isExpired(clock.now()) }

    private suspend fun load(key: String): CacheEntry<V> {
        val loaded = try {
            loader(key)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadFailures.incrementAndGet()
            throw e
        }
        val entry = entryOf(key, loaded, clock.now())
        entries[key] = entry
        dirty = true
        return entry
    }

    private fun entryOf(key: String, loaded: Loaded<V>, now: Instant) =
        CacheEntry(loaded, now, policy.refreshAt(key, loaded, now), policy.expiresAt(key, loaded, now))

    private fun CacheEntry<V>.isExpired(now: Instant): Boolean = expiresAt?.let { now >= it } ?: false

    /** Drops expired entries and loads the due ones again; a failed refresh keeps the old entry. */
    private suspend fun sweep() {
        val now = clock.now()
        for ((key, entry) in entries.entries.toTypedArray()) {
            when {
                entry.isExpired(now) -> {
                    entries.remove(key, entry)
                    dirty = true
                }
                entry.refreshAt <= now && policy.refreshable(key, entry, now) -> {
                    try {
                        lockFor(key).withLock { load(key) }
                        refreshes.incrementAndGet()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        logger.debug("Cache {}: refreshing {} failed: {}", name, key, e.message)
                    }
                }
            }
        }
        saveIfDirty()
    }

    private fun lockFor(key: String): Mutex = loadLocks.computeIfAbsent(key) { Mutex() }

    private fun saveIfDirty() {
        if (!dirty) return
        dirty = false
        try {
            store.save(entries.toMap())
        } catch (e: Exception) {
            dirty = true
            logger.warn("Cache $name could not be stored", e)
        }
    }

    private companion object {
        val logger = LoggerFactory.getLogger(ContractCache::class.java)
    }
}
