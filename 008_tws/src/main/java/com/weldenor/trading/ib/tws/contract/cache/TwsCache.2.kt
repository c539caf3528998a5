package com.weldenor.trading.ib.tws.contract.cache

import com.weldenor.trading.common.XBigNumAsStringSerializer
import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.cache.CacheEntry
import com.weldenor.trading.common.cache.CachePolicy
import com.weldenor.trading.common.cache.CacheStats
import com.weldenor.trading.common.cache.CacheStoreFactory
import com.weldenor.trading.common.cache.CatalogPolicies
import com.weldenor.trading.common.cache.ContractCache
import com.weldenor.trading.common.cache.Loaded

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlin.coroutines.CoroutineContext
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Instant

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule

/**
 * Ein Cache für Daten aus der TWS, der seine Einträge selbst auffrischt und sie über einen [CacheStoreFactory]
 * ablegt. Schlüssel werden als JSON kodiert.
 *
 * @param V die Wertklasse.
 * @param cacheName Name des Caches; er wird zum Ablagenamen.
 * @param keySerializer Kodierung des Schlüssels.
 * @param valueSerializer Kodierung des Wertes.
 * @param stores die Läden.
 * @param parentContext der Kontext, an den der Cache gebunden ist.
 * @param loader lädt **einen** Eintrag aus der TWS-Schicht.
 */
open class TwsCache<K, V : Any>(
    val cacheName: String,
    private val keySerializer: KSerializer<K>,
    valueSerializer: KSerializer<V>,
    stores: CacheStoreFactory,
    parentContext: CoroutineContext,
    private val refreshAfterMin: Duration,
    private val refreshAfterMax: Duration,
    private val keyExpiry: (K) -> Instant? = { null },
    private val valueExpiry: (V) -> Instant? = { null },
    private val clock: Clock = Clock.System,
    private val loader: suspend (K) -> Loaded<V>
) {
    init {
        // A positive minimum means every scheduled refresh lies strictly after the load time.
        require(refreshAfterMin.isPositive()) { "refreshAfterMin muss positiv sein" }
        // This check guarantees maxMs - minMs + 1 is at least 1, which is the range
        // randomRefreshDelay needs.
        require(refreshAfterMax >= refreshAfterMin) { "refreshAfterMax darf nicht kleiner sein als refreshAfterMin" }
    }

    /** Die Politik **dieses** Caches. */
    private val policy = object : CachePolicy<V> {

        override fun refreshAt(key: String, loaded: Loaded<V>, now: Instant): Instant = when (loaded) {
            // Ein Wert wird nach einer zufälligen Frist zwischen refreshAfterMin und refreshAfterMax aufgefrischt.
            is Loaded.Value -> now.plus(randomRefreshDelay())
            // Ein fehlender Eintrag wird erst zur nächsten Mitternacht in New York erneut angefragt.
            is Loaded.Absent -> CatalogPolicies.nextNewYorkMidnight(now)
        }

        // Ein Eintrag verfällt mit seinem Ablaufdatum zuzüglich EXPIRED_GRACE; ohne Ablaufdatum nie.
        override fun expiresAt(key: String, loaded: Loaded<V>, now: Instant): Instant? =
            expiryOf(key, (loaded as? Loaded.Value)?.value)?.plus(EXPIRED_GRACE)

        // Nachladen darf nur, was noch nicht abgelaufen ist. Ein Eintrag ohne Ablaufdatum ist immer nachladbar.
        override fun refreshable(key: String, entry: CacheEntry<V>, now: Instant): Boolean =
            expiryOf(key, entry.value)?.let { now < it } ?: true
    }

    private val cache: ContractCache<V> = ContractCache(
        name = cacheName,
        store = stores.open(cacheName, valueSerializer),
        policy = policy,
        loader = { key -> loadChecked(decodeKey(key)) },
        clock = clock,
        parentContext = parentContext
    )

    private val startMutex = Mutex()

    @Volatile
    private var started = false

    val stats: CacheStats get() = cache.stats

    /** Startet den Cache. Idempotent. */
    suspend fun start() {
        // Double-checked start: the unlocked read of the volatile flag skips the mutex once
        // started. The second check inside the lock stops concurrent callers from starting the
        // cache twice.
        if (started) return
        startMutex.withLock {
            if (started) return
            cache.start()
            // The flag is set only after cache.start() returns. If start throws, a later call
            // tries again.
            started = true
        }
    }

    /** Schließt den Cache, sofern er gestartet wurde. */
    suspend fun close() {
        // started is never reset here, so after close the other methods will not start the cache
        // again.
        if (started) cache.close()
    }

    /** Holt einen Eintrag aus dem Cache oder lädt ihn über den Loader. */
    open suspend fun getOrLoad(key: K): V? = valueOrNull(getOrLoadResult(key))

    /** Wie [getOrLoad], liefert aber das vollständige [Loaded]-Ergebnis statt nur des Wertes. */
    suspend fun getOrLoadResult(key: K): Loaded<V> {
        // Every access starts the cache lazily, so callers need not call start() first.
        start()
        // The JSON text is the store key. Changing KEY_JSON or the key's serializer changes how
        // keys are encoded, so existing stored entries would no longer be found.
        val encoded = encodeKey(key)
        return cache.getOrLoad(encoded)
    }

    /** Liest einen Eintrag nur aus dem Cache, ohne ihn zu laden. */
    suspend fun get(key: K): V? {
        start()
        val encoded = encodeKey(key)
        return cache.get(encoded)?.let(::valueOrNull)
    }

    /** Schreibt einen Eintrag ohne Anfrage an die TWS. */
    suspend fun put(key: K, value: V) {
        start()
        val encoded = encodeKey(key)
        return cache.put(encoded, value)
    }

    /** Verwirft alle Einträge des Caches. */
    suspend fun clear() {
        start()
        cache.invalidate()
        logger.info { "Cache $cacheName cleared" }
    }

    /**
     * Ein Schlüssel, dessen [keyExpiry] erreicht ist, wird nicht bei der TWS angefragt; stattdessen wird
     * [Loaded.Absent] geliefert.
     */
    private suspend fun loadChecked(key: K): Loaded<V> {
        val expiry = keyExpiry(key)
        // The comparison uses >=, so a key is treated as expired at the exact instant of its
        // expiry.
        if (expiry != null && clock.now() >= expiry) {
            logger.debug { "Cache $cacheName: $key ist verfallen ($expiry) – keine Anfrage an die TWS" }
            return Loaded.Absent("verfallen seit $expiry")
        }
        // Exceptions from loader are not caught here and reach the ContractCache loader.
        return loader(key)
    }

    /** Welches Ablaufdatum für diesen Eintrag gilt: das des **Schlüssels**, hilfsweise das des Wertes. */
    private fun expiryOf(key: String, value: V?): Instant? =
        keyExpiry(decodeKey(key)) ?: value?.let { valueExpiry(it) }

    private fun randomRefreshDelay(): Duration {
        // Both bounds are truncated to whole milliseconds. Sub-millisecond parts of the configured
        // durations are dropped.
        val minMs = refreshAfterMin.inWholeMilliseconds
        val maxMs = refreshAfterMax.inWholeMilliseconds
        // nextLong's upper bound is exclusive, so the +1 makes refreshAfterMax reachable. With min
        // 60000 ms and max 90000 ms, delays fall in 60000..90000 ms. When min equals max,
        // nextLong(0, 1) returns 0 and the delay is exactly min.
        return (minMs + Random.nextLong(0, maxMs - minMs + 1)).milliseconds
    }

    private fun encodeKey(key: K): String = KEY_JSON.encodeToString(keySerializer, key)

    // Only strings produced by encodeKey are expected here. Any other text makes decoding throw.
    private fun decodeKey(key: String): K = KEY_JSON.decodeFromString(keySerializer, key)

    companion object {
        private val logger = KotlinLogging.logger {}

        /** Wie lange ein abgelaufener Eintrag über sein Ablaufdatum hinaus stehenbleibt, bevor er verfällt. */
        val EXPIRED_GRACE: Duration = 7.days

        /** Schlüssel werden als JSON gespeichert; [XBigNum] wird dabei als String kodiert. */
        val KEY_JSON = Json {
            serializersModule = SerializersModule {
                // Key classes must mark their XBigNum fields as contextual for this serializer to
                // apply.
                contextual(XBigNum::class, XBigNumAsStringSerializer)
            }
        }
    }
}
