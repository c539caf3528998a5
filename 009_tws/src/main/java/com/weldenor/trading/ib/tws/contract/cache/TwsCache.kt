package com.weldenor.trading.ib.tws.contract.cache

import com.weldenor.trading.common.now
import com.weldenor.trading.ib.tws.contract.cache.serializer.CacheEntryEhcacheSerializer
import io.github.oshai.kotlinlogging.KotlinLogging
import java.util.PriorityQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import org.ehcache.Cache
import org.ehcache.CacheManager
import org.ehcache.spi.serialization.Serializer

/**
 * Persistenter Cache mit voll konfigurierbarem Ehcache + expliziten Serializers
 *
 * - Jeder Cache bekommt einen eindeutigen String-cacheName
 * - Keys/Values werden per Binary-Serializer gespeichert
 * - Heap + Disk parametrisierbar
 */

open class TwsCache<KEY : Any, VALUE>(
    cacheManager: CacheManager,
    /** Wird vom Refresher für Coroutinen benötigt */
    private val scope: CoroutineScope,
    /** Eindeutiger Name des Caches (für Ehcache AliasBinding) */
    val cacheName: String,
    /** Max Anzahl Heap-Entries */
    heapEntries: Long,
    /** Max Größe Disk in MB */
    diskSizeMB: Long?,
    /** Serializer für KEY */
    keySerializer: Serializer<KEY>,
    /** Serializer für VALUE */
    valueSerializer: Serializer<in VALUE>,
    /** Java-Klasse des Keys */
    keyJavaClass: Class<KEY>,
    /** Frühester Refresh */
    private val refreshAfterMin: Duration,
    /** Spätester Refresh */
    private val refreshAfterMax: Duration,
    /** Max Zeit ohne Zugriff, danach löschen */
    private val maxIdle: Duration,
    /** Prüft, ob der Eintrag noch nachgeladen werden darf */
    private val refreshable: (KEY) -> Boolean = { true },
    /** Lädt die Daten nach */
    private val loader: suspend (KEY) -> VALUE?
) {
    companion object {
        private val logger = KotlinLogging.logger {}
    }

    init {
        require(refreshAfterMin.isPositive()) { "refreshAfterMin muss positiv sein" }
        // A strictly larger max keeps delta positive, which the random offset range relies on.
        require(refreshAfterMax > refreshAfterMin) { "refreshAfterMax muss größer sein als refreshAfterMin" }
    }

    // -------- Ehcache --------

    /** Persistenter Cache: Key → CacheEntry */
    private val ehcache: Cache<KEY, CacheEntry<VALUE>> =
        createEhCache<KEY, CacheEntry<VALUE>>(
            cacheManager,
            cacheName,
            keySerializer,
            CacheEntryEhcacheSerializer(valueSerializer as Serializer<VALUE>),
            keyJavaClass,
            CacheEntry::class.java as Class<CacheEntry<VALUE>>,
            heapEntries,
            diskSizeMB
        )

    /** PriorityQueue: Sortiert nach refreshAt, speichert nur Keys */
    private val pqLock = ReentrantLock()
    // The comparator reads refreshAt from ehcache at comparison time, so the heap order is only
    // valid while a queued key's entry keeps the refreshAt it had when offered; every path that
    // changes refreshAt first removes or polls the key and then offers it again.
    private val pq = PriorityQueue<KEY>(
        compareBy { key ->
            // Lookup im Cache, um Sort-Key zu besorgen
            ehcache[key]?.refreshAt ?: Instant.DISTANT_PAST
        }
    )

    private val refresher = CacheRefresher(this, scope)

    init {
        rebuildPriorityQueueFromCache()
        refresher.start()
    }

    /** Destruktor für Cache */
    suspend fun close() {
        refresher.stop()
    }

    /** Destructuring für Ehcache-Einträge */
    operator fun <K, V> Cache.Entry<K, V>.component1(): K = key

    operator fun <K, V> Cache.Entry<K, V>.component2(): V = value

    /** PQ aus vorhandenem Cache wiederherstellen */
    private fun rebuildPriorityQueueFromCache() {
        pqLock.withLock {
            pq.clear()
            ehcache.filter { it.value != null }.forEach { (key, _) ->
                pq.offer(key)
            }
        }
        logger.debug { "Rebuilt PQ with ${pq.size} entries from persistent Ehcache" }
    }

    // -------- Public API --------

    fun get(ident: KEY): VALUE? {
        val entry = ehcache[ident] ?: return null
        val now = now()
        val updated = entry.copy(lastAccessAt = now)
        logger.debug { "Cache $cacheName hit: $ident  lastAccessAt=${entry.lastAccessAt} → $now" }
        // Only lastAccessAt changes, so refreshAt and the key's queue position stay valid.
        ehcache.put(ident, updated)
        return updated.value
    }

    open suspend fun getOrLoad(ident: KEY): VALUE? {
        // 1) Cache-Hit?
        val entry = ehcache[ident]
        if (entry != null) {
            val now = now()
            val updated = entry.copy(lastAccessAt = now)
            logger.debug { "Cache $cacheName hit: $ident  lastAccessAt=${entry.lastAccessAt} → $now" }
            ehcache.put(ident, updated)

            return updated.value
        }
        // 2) Cache-Miss → Laden + kompletter Entry
        logger.debug { "Cache $cacheName miss → load: $ident" }
        return reloadEntry(ident)
    }

    fun put(ident: KEY, value: VALUE) {
        val entry = CacheEntry(value, now(), calculateNextRefresh(now()))
        ehcache.put(ident, entry)
        pqLock.withLock {
            // remove before offer keeps a single queue slot per key, because the new refreshAt
            // would otherwise leave an older slot out of heap order.
            pq.remove(ident)
            pq.offer(ident)
        }
    }

    // lastAccessAt is carried over from the existing entry so background refreshes do not count as
    // access and cannot keep an unused entry alive.
    private suspend fun reloadEntry(ident: KEY): VALUE? {
        // 1) Alten Entry laden, um lastAccessAt zu übernehmen
        val now = now()
        val oldEntry = ehcache[ident]
        val lastAccess = oldEntry?.lastAccessAt ?: now

        // 2) Daten nachladen
        val raw = loader(ident)

        // 3) Neuen Entry speichern (lastAccessAt bleibt alt)
        val newEntry = CacheEntry(
            value = raw,
            lastAccessAt = lastAccess,
            refreshAt = calculateNextRefresh(now)
        )
        ehcache.put(ident, newEntry)

        // 4) PQ-Update
        pqLock.withLock { pq.offer(ident) }

        // 5) Wert zurückgeben
        return raw
    }

    /** Berechnet zufälligen Refresh-Zeitpunkt */
    private fun calculateNextRefresh(now: Instant): Instant {
        val minTime = refreshAfterMin.inWholeMilliseconds
        val maxTime = refreshAfterMax.inWholeMilliseconds
        val delta = maxTime - minTime
        // The upper bound of nextLong is exclusive, so delta + 1 makes refreshAfterMax reachable.
        // Example: min 60000 ms, max 90000 ms gives a delay from 60000 to 90000 ms, spreading
        // refreshes of entries loaded together.
        val randomOffset = Random.nextLong(0L, delta + 1)
        val delay = (minTime + randomOffset).milliseconds
        return now.plus(delay)
    }

    /** Anzeit nächster notwendiger Aktion */
    fun nextRefreshAt(): Instant? = pqLock.withLock {
        // Keys ohne Cache-Eintrag werden aus der PQ entfernt
        var topKey = pq.peek()
        // Entries missing from ehcache are polled off here so the refresher is not woken for keys
        // it would discard anyway.
        while (topKey != null) {
            val entry = ehcache[topKey]
            if (entry != null) return entry.refreshAt
            pq.poll()
            topKey = pq.peek()
        }
        null
    }

    /** Aktualisiert genau einen fälligen Eintrag oder löscht veraltete */
    suspend fun refreshOne() {
        while (true) {
            val key: KEY = pqLock.withLock { pq.poll() } ?: return

            // A key can stay queued after its entry was evicted or removed; such stale keys are
            // dropped here and the loop moves on to the next key.
            val entry = ehcache[key] ?: run {
                logger.info { "Cache deleted (not found in Ehcache): $key" }
                continue
            }

            val now = now()

            // Idle-Check
            if (now - entry.lastAccessAt > maxIdle) {
                logger.info { "Cache deleted (idle > $maxIdle): $key  lastAccessAt=${entry.lastAccessAt}" }
                ehcache.remove(key)
                continue
            }

            // Refresh fällig?
            if (now >= entry.refreshAt) {
                // A key that may no longer be loaded keeps its old value and is parked for
                // maxIdle; with no access in between, the next pass deletes it through the idle
                // check.
                if (!refreshable(key)) {
                    logger.debug { "Cache $cacheName: Refresh eingestellt (nicht mehr nachladbar): $key" }
                    // Neuer refreshAt
                    ehcache.put(key, entry.copy(refreshAt = now.plus(maxIdle)))
                    pqLock.withLock { pq.offer(key) }
                    return
                }
                logger.debug { "Cache reload: $key  refreshAt=${entry.refreshAt}" }
                // A failed reload keeps the old entry in ehcache and queues its key again with a
                // new refreshAt, so it is retried later and still reaches the idle check.
                try {
                    reloadEntry(key)
                } catch(e: CancellationException) {
                    throw e
                } catch (ex: Exception) {
                    logger.error(ex) { "Error while refreshing cache entry $key" }
                    ehcache.put(key, entry.copy(refreshAt = calculateNextRefresh(now)))
                    pqLock.withLock {
                        pq.remove(key)
                        pq.offer(key)
                    }
                }
                return
            } else {
                // Noch nicht fällig → zurück in PQ und fertig
                pqLock.withLock { pq.offer(key) }
                return
            }
        }
    }

    /** Leert den Cache komplett */
    fun clear() {
        // Clearing both under the lock keeps a concurrent nextRefreshAt or refreshOne from seeing
        // keys of the emptied cache.
        pqLock.withLock {
            ehcache.clear()
            pq.clear()
        }
        logger.info { "Cache $cacheName cleared" }
    }
}
