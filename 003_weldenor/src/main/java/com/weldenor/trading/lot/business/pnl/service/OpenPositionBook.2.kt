package com.weldenor.trading.lot.business.pnl.service

import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.MarketPrice
import com.weldenor.trading.lot.business.event.TwsConnectionEvent
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import mu.KotlinLogging

/**
 * Hält die Live-Kurse für die offenen Positionen. Die Quelle ist der
 * [PriceFeedProvider] aus [provider] (standardmäßig [PnlPriceFeeds.provider]).
 *
 * Je Kontrakt gibt es genau einen gemeinsamen Feed mit Referenzzählung.
 * Meldet sich der letzte Abnehmer ab, wird der Feed erst nach
 * [graceMillis] abgebaut; meldet sich in dieser Zeit ein neuer Abnehmer
 * an, läuft der bestehende Feed weiter.
 *
 * Bei jedem Wechsel des TWS-Verbindungszustands werden alle Feeds
 * verworfen ([reset]) und laufende [prices]-Flows neu aufgebaut.
 */
class OpenPositionBook(
    private val scope: CoroutineScope,
    private val provider: () -> PriceFeedProvider = { PnlPriceFeeds.provider },
    connectionEvents: Flow<TwsConnectionEvent> = EventManager.events.expandCombinedEvents()
        .filterIsInstance<TwsConnectionEvent>(),
    private val graceMillis: Long = GRACE_MILLIS,
) {
    companion object {
        /** Karenzzeit im Abbau (5 s). */
        const val GRACE_MILLIS: Long = 5000L
    }

    private val logger = KotlinLogging.logger {}

    private val lock = Any()

    /** Aktive Feeds je Kontrakt; Zugriff nur unter [lock]. */
    private val feeds = HashMap<Contract, Feed>()

    /** Letzter bekannter Kurs je Kontrakt. */
    internal val latest = ConcurrentHashMap<Contract, MarketPrice>()

    fun current(contract: Contract): MarketPrice? = latest[contract]

    /**
     * Wird bei jedem [reset] hochgezählt; laufende [prices]-Flows bauen
     * sich damit auf frischen Feeds neu auf.
     */
    private val generation = MutableStateFlow(0)

    /**
     * Kurse für [contracts] — zuerst der aktuell bekannte Stand, danach
     * bei jeder Änderung der vollständige Stand.
     */
    fun prices(contracts: Set<Contract>): Flow<Map<Contract, MarketPrice>> =
        if (contracts.isEmpty()) flowOf(emptyMap())
        else generation.flatMapLatest { collectPrices(contracts) }.conflate()

    /**
     * Ein aktiver Preis-Feed je Kontrakt. Neue Leser docken daran an,
     * statt die Leitung erneut zu schalten.
     */
    private class Feed(val contract: Contract) {
        // Set in acquire right after construction and before the feed becomes visible in feeds, so
        // readers never see it uninitialised.
        lateinit var flow: SharedFlow<MarketPrice?>

        /** Anzahl der aktiven Abnehmer. */
        var refCount = 1

        /** Laufende Abbau-Coroutine, solange refCount <= 0. */
        var cleanup: Job? = null

        /**
         * Gesetzt, sobald die Leitung beendet oder abgebrochen ist;
         * [acquire] ersetzt solche Feeds durch neue.
         */
        @Volatile
        var dead = false
    }

    /** Die Kontrakte, deren Feed noch nicht beendet ist. */
    fun subscribedContracts(): Set<Contract> = synchronized(lock) {
        // Dead feeds stay in the map until they are replaced or reset, so they are filtered out
        // here.
        feeds.filterValues { !it.dead }.keys.toSet()
    }

    /**
     * Meldet [contracts] für die Dauer der Sammlung an, liefert den
     * bekannten Stand und danach jede Änderung; beim Ende werden alle
     * Feeds wieder freigegeben.
     */
    private fun collectPrices(contracts: Set<Contract>): Flow<Map<Contract, MarketPrice>> = flow {
        // Every contract is acquired before the first emit; the finally releases exactly these
        // feeds, including when flatMapLatest cancels on a reset.
        val acquired = contracts.map { acquire(it) }
        try {
            val result = HashMap<Contract, MarketPrice>()
            for (contract in contracts) {
                latest[contract]?.let { result[contract] = it }
            }
            // A copy is emitted because result keeps being mutated; with no known prices the first
            // value is an empty map.
            emit(result.toMap())
            val merged = acquired.map { feed -> feed.flow.map { feed.contract to it } }
            merged.merge().collect { (contract, price) ->
                if (price == null) {
                    // A null means the feed died; if the contract had no price yet, the map is
                    // unchanged and nothing is emitted.
                    if (result.remove(contract) == null) return@collect
                } else {
                    result[contract] = price
                }
                emit(result.toMap())
            }
        } finally {
            acquired.forEach { release(it) }
        }
    }

    /**
     * Reservierung des Preis-Feeds für [contract] unter Zählung:
     * existierende Feeds werden mitbenutzt, ein laufender Abbau wird
     * abgebrochen. Fehlende oder beendete Feeds werden neu gebaut.
     *
     * @see release
     */
    private fun acquire(contract: Contract): Feed = synchronized(lock) {
        val existing = feeds[contract]
        if (existing == null || existing.dead) {
            // A dead feed can still have a pending cleanup; cancelling it keeps that job from
            // touching the new entry.
            existing?.cleanup?.cancel()
            Feed(contract).also { feed ->
                feed.flow = buildFeed(feed)
                feeds[contract] = feed
            }
        } else {
            // Each acquire is paired with exactly one release in collectPrices, so refCount counts
            // active collectors.
            existing.refCount++
            existing.cleanup?.run {
                cancel()
                existing.cleanup = null
            }
            existing
        }
    }

    /**
     * Abmeldung eines Abnehmers. Bleibt keiner übrig, startet der
     * verzögerte Abbau — aber nur, wenn der Feed für seinen Kontrakt
     * noch der aktuelle ist.
     */
    private fun release(feed: Feed) {
        synchronized(lock) {
            feed.refCount--
            if (feed.refCount <= 0) {
                // A feed that was replaced or dropped by reset must not start a cleanup, or it
                // would remove the entry of its successor.
                if (feeds[feed.contract] !== feed) return

                feed.cleanup = scope.launch {
                    delay(graceMillis)
                    synchronized(lock) {
                        // Checked again after the delay: a new acquire in the meantime raised
                        // refCount or swapped in a new Feed, and then the feed stays.
                        if (feeds[feed.contract] === feed && feed.refCount <= 0) {
                            feeds.remove(feed.contract)
                            latest.remove(feed.contract)
                        }
                    }
                }
            }
        }
    }

    /**
     * Die gemeinsame Leitung je Kontrakt. Jeder Kurs landet in [latest];
     * endet oder bricht die Leitung ab, wird der Feed als beendet markiert
     * und `null` gesendet, damit die Abnehmer den Kurs verwerfen.
     */
    private fun buildFeed(feed: Feed): SharedFlow<MarketPrice?> {
        val contract = feed.contract
        // Tells a feed that ended normally apart from a provider that had no feed at all; only the
        // former is logged at info.
        var hadUpstream = false
        return flow<MarketPrice?> {
            // Resolved lazily on each start of the shared flow, so the provider current at that
            // moment is used.
            val upstream = provider().priceFlow(contract)
            if (upstream == null) {
                logger.debug { "Kein Preis-Feed für ${contract.symbol} – Position ohne Preis" }
                return@flow
            }
            hadUpstream = true
            emitAll(upstream)
        }
            .onEach { price -> if (price != null) latest[contract] = price }
            .onCompletion { cause ->
                if (cause == null) {
                    if (hadUpstream) {
                        logger.info {
                            "Preis-Feed für ${contract.symbol} beendet – Position ohne Preis bis zum nächsten Abo"
                        }
                    }
                    // Marked dead before null is sent so the next acquire builds a new feed
                    // instead of joining a finished one.
                    feed.dead = true
                    latest.remove(contract)
                    emit(null)
                }
            }
            .catch { e ->
                if (e.isConnectionEnd()) {
                    logger.debug { "Preis-Feed für ${contract.symbol} mit dem Verbindungsende abgebrochen (${e.message}) – Position ohne Preis" }
                } else {
                    logger.warn(e) { "Preis-Feed für ${contract.symbol} abgebrochen – Position ohne Preis" }
                }
                feed.dead = true
                latest.remove(contract)
                emit(null)
            }
            .shareIn(
                scope,
                SharingStarted.WhileSubscribed(graceMillis, replayExpirationMillis = 0),
                replay = 1
            )
    }

    // Runs under lock, but generation is only bumped after the lock is released, so flatMapLatest
    // restarts collectPrices against an empty map and builds fresh feeds.
    internal fun reset(connected: Boolean) = synchronized(lock) {
        if (feeds.isNotEmpty()) {
            logger.info {
                "Preis-Feeds werden verworfen (TWS ${if (connected) "betriebsbereit" else "getrennt"}): ${feeds.size} Kontrakte"
            }
        }
        // Pending cleanups are cancelled so they cannot remove feeds created after the reset.
        feeds.values.forEach { it.cleanup?.cancel() }
        feeds.clear()
        latest.clear()
    }.also { generation.update { it + 1 } }

    init {
        scope.launch {
            // distinctUntilChanged: only a real change of connection state triggers a reset;
            // repeated events with the same value are ignored.
            connectionEvents.map { it.connected }
                .distinctUntilChanged()
                .collect { connected -> reset(connected) }
        }
    }
}
