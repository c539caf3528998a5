package com.weldenor.trading.lot.business.pnl.lots

import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.entity.ExecutionDB
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.entity.query.QExecutionDB
import com.weldenor.trading.lot.business.entity.query.QPnlLotDB
import com.weldenor.trading.lot.business.entity.query.QTradeDB
import com.weldenor.trading.lot.business.event.PnlLotsChangedEvent
import com.weldenor.trading.lot.common.event.EventManager
import io.ebean.DB
import io.ebean.ProfileLocation
import io.ebean.TransactionCallbackAdapter
import io.ebean.bean.EnhancedTransactional
import jakarta.persistence.OptimisticLockException
import java.util.prefs.BackingStoreException
import java.util.prefs.Preferences
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
import mu.KotlinLogging

/**
 * Schreiboberfläche für `pnl_lot`. Die Logik-Version wird in den Preferences geführt; ist sie
 * veraltet oder die Tabelle trotz vorhandener Executions leer, wird die gesamte Lot-Tabelle
 * neu aufgebaut.
 *
 * Jedes Schreiben veröffentlicht ein [PnlLotsChangedEvent]. Läuft beim Aufruf bereits eine
 * Transaktion, wird das Event erst nach deren Commit gefeuert, sonst nach dem Commit der
 * hier begonnenen Transaktion.
 */
object PnlLots : EnhancedTransactional {

    private val logger = KotlinLogging.logger { }

    /** Schlüssel der Logik-Version in den Preferences. */
    const val LOGIC_VERSION_KEY = "pnlLotsLogicVersion"

    /** Trades pro Transaktion beim kompletten Neuaufbau. */
    private const val REBUILD_BATCH_SIZE = 50

    /** Voreingestellte Seitengröße der FX-Aktualisierung. */
    private const val FX_BATCH_SIZE = 500

    /** Obergrenze für `IN`-Listen. */
    private const val IN_CHUNK_SIZE = 200

    /** Ebean-Profilpositionen der einzelnen Abfragen. */
    private val tradeProfile = ProfileLocation.create()
    private val lotCountProfile = ProfileLocation.create()
    private val executionCountProfile = ProfileLocation.create()
    private val fxPageProfile = ProfileLocation.create()
    private val deleteLotsProfile = ProfileLocation.create()
    private val executionProfile = ProfileLocation.create()
    private val clearProfile = ProfileLocation.create()
    private val rebuiltCountProfile = ProfileLocation.create()

    /** Lots pro Seite bei der FX-Aktualisierung. */
    internal var fxBatchSize: Int = FX_BATCH_SIZE

    /** Preferences-Knoten, in dem die Logik-Version abgelegt wird. */
    internal var preferences: Preferences = Preferences.userRoot().node("/com/tns/lot")

    /**
     * Schreibt Lots für [trades] neu (Anzeigewährung [systemCurrency]) – Löschen und
     * Anlegen in einer Transaktion. Feuert genau ein [PnlLotsChangedEvent] für alle
     * übergebenen Trades zusammen.
     */
    fun rewrite(
        trades: Collection<TradeDB>,
        systemCurrency: String = currentSystemCurrency(),
        fx: FxLookup = FxLookup.default
    ) {
        // Duplicates by uuid would delete and recalculate the same trade twice and save its lots
        // twice in one transaction.
        val distinct = trades.distinctBy { it.getUuid() }
        if (distinct.isEmpty()) return
        // The event set holds every distinct trade uuid, including trades that end up with no
        // lots.
        inTransaction(distinct.mapTo(HashSet()) { it.getUuid() }) {
            rewriteInTransaction(distinct, systemCurrency, fx)
        }
    }

    /** Schreibt die Lots eines einzelnen Trades neu. */
    fun rewrite(trade: TradeDB) = rewrite(listOf(trade))

    /** Entfernt die Lots von [trades] ohne Neuanlage. */
    fun clear(trades: Collection<TradeDB>) {
        val uuids = trades.map { it.getUuid() }.distinct()
        if (uuids.isEmpty()) return
        inTransaction(uuids.toSet()) {
            uuids.chunked(IN_CHUNK_SIZE).forEach { chunk ->
                QPnlLotDB()
                    .setProfileLocation(clearProfile)
                    .trade.uuid.isIn(chunk)
                    .delete()
            }
        }
    }

    /**
     * Baut die komplette Lot-Tabelle aus den Executions auf – alle Lots werden gelöscht,
     * dann blockweise neu angelegt.
     *
     * Der `pnlLotsLogicVersion`-Preference wird für die Dauer des Neuaufbaus auf `0`
     * zurückgesetzt und erst am Ende auf `1` gesetzt. Wird der Neuaufbau abgebrochen,
     * bleibt Version `0` und der nächste Anlauf holt das Versäumte über [ensureBuilt] nach.
     */
    fun rebuildAll(progress: (done: Int, total: Int) -> Unit = { _, _ -> }) =
        rebuildAll(currentSystemCurrency(), FxLookup.default, progress)

    internal fun rebuildAll(
        systemCurrency: String,
        fx: FxLookup,
        progress: (done: Int, total: Int) -> Unit = { _, _ -> }
    ) {
        val startedAt = TimeSource.Monotonic.markNow()
        val trades = QTradeDB()
            .setProfileLocation(tradeProfile)
            .findList()
        val total = trades.size
        logger.info { "Lot-Tabelle wird neu aufgebaut: $total Trades, Systemwährung $systemCurrency" }

        // Version 0 is stored before the delete so that any abort from here on leaves the table
        // marked stale, and the next ensureBuilt rebuilds it; storing 1 only after the last batch
        // keeps that guarantee.
        storeLogicVersion(0)
        DB.beginTransaction().use { transaction ->
            DB.sqlUpdate("DELETE FROM \"pnl_lot\"").execute()
            transaction.commit()
        }

        var done = 0
        progress(done, total)
        // Each batch of 50 trades commits on its own, so a failure partway leaves earlier batches
        // saved but version 0; progress is reported as (done, total), e.g. 120 trades gives 0, 50,
        // 100, 120.
        trades.chunked(REBUILD_BATCH_SIZE).forEach { batch ->
            DB.beginTransaction().use { transaction ->
                rewriteInTransaction(batch, systemCurrency, fx)
                transaction.commit()
            }
            done += batch.size
            progress(done, total)
        }

        // Reached only when every batch committed; an exception in any batch skips this and the
        // ALL event.
        storeLogicVersion(1)
        logger.info {
            "Lot-Tabelle neu aufgebaut: ${
                QPnlLotDB()
                    .setProfileLocation(rebuiltCountProfile)
                    .findCount()
            } Lots für $total Trades in ${startedAt.elapsedNow()}"
        }
        // One ALL event replaces per-trade events, since the rebuild commits its own transactions
        // without inTransaction.
        EventManager.fireEvent(PnlLotsChangedEvent.ALL)
    }

    /**
     * Holt einen invalidierten Lot-Bestand nach.
     *
     * Eine Invalidierung liegt vor, wenn die Tabelle leer ist, aber Executions existieren,
     * oder wenn die gespeicherte Logik-Version niedriger als `1` ist. In den übrigen Fällen
     * passiert nichts.
     *
     * Liefert `true`, wenn ein Neuaufbau durchgeführt wurde.
     */
    fun ensureBuilt(progress: (done: Int, total: Int) -> Unit = { _, _ -> }): Boolean {
        val lotCount = QPnlLotDB()
            .setProfileLocation(lotCountProfile)
            .findCount()
        val executionCount = QExecutionDB()
            .setProfileLocation(executionCountProfile)
            .findCount()
        val storedVersion = preferences.getInt(LOGIC_VERSION_KEY, 0)
        // The empty-table check comes first so its reason is logged even when the version is also
        // below 1; with no executions an empty table counts as current.
        val reason = when {
            lotCount == 0 && executionCount > 0 -> "Lot-Tabelle leer, $executionCount Executions vorhanden"
            storedVersion < 1 -> "Logik-Version $storedVersion < 1"
            else -> null
        }
        if (reason == null) {
            logger.info { "Lot-Tabelle ist aktuell ($lotCount Lots, Logik-Version $storedVersion)" }
            return false
        }
        logger.info { "Neuaufbau der Lot-Tabelle: $reason" }
        rebuildAll(progress)
        return true
    }

    /**
     * Aktualisiert die FX-Spalten aller Lots seitenweise. Seiten, die wegen eines
     * Versionskonflikts nicht gespeichert werden können, werden mit einer Warnung übersprungen.
     */
    fun refreshFx(
        systemCurrency: String = currentSystemCurrency(),
        fx: FxLookup = FxLookup.default
    ) {
        val startedAt = TimeSource.Monotonic.markNow()
        // Read once so a change to fxBatchSize during the loop cannot shift page boundaries.
        val pageSize = fxBatchSize
        var offset = 0
        var updated = 0
        // Anzahl der wegen Versionskonflikt übersprungenen Seiten
        var failedBatches = 0
        while (true) {
            val page = QPnlLotDB()
                .setProfileLocation(fxPageProfile)
                .orderBy().uuid.asc()
                .setFirstRow(offset)
                .setMaxRows(pageSize)
                .findList()
            if (page.isEmpty()) break
            try {
                DB.beginTransaction().use { transaction ->
                    page.forEach { it.applyFx(systemCurrency, fx) }
                    DB.saveAll(page)
                    transaction.commit()
                }
                updated += page.size
            } catch (e: OptimisticLockException) {
                failedBatches++
                logger.warn(e) {
                    "FX-Aktualisierung: Seite ab Zeile $offset (${page.size} Lots) wegen " +
                        "Versionskonflikt übersprungen – Lots wurden parallel neu geschrieben"
                }
            }
            // Offset advances by the page size even for a skipped page, so a conflict skips those
            // lots instead of retrying them; paging over uuid order assumes no lots are inserted
            // or deleted meanwhile, or rows may shift past the window.
            offset += page.size
            // A short page is the last one, saving one empty query; an exactly full last page
            // costs one more query that returns empty.
            if (page.size < pageSize) break
        }
        logger.info {
            "FX-Spalten von $updated Lots auf Systemwährung $systemCurrency aktualisiert " +
                "(${startedAt.elapsedNow()})" +
                if (failedBatches == 0) "" else "; $failedBatches Seiten wegen Versionskonflikt übersprungen"
        }
        // No event fires when nothing was saved, including when every page hit a version conflict.
        if (updated > 0) EventManager.fireEvent(PnlLotsChangedEvent.ALL)
    }

    /** Systemwährung der aktuellen Konfiguration. */
    private fun currentSystemCurrency(): String =
        PreConfiguration.state.value.systemCurrency

    /**
     * Führt [block] in einer Transaktion aus und feuert danach ein [PnlLotsChangedEvent] für
     * [tradeUuids]. Läuft bereits eine Transaktion, wird [block] darin ausgeführt und das
     * Event erst nach deren Commit gefeuert.
     */
    private fun inTransaction(tradeUuids: Set<Uuid>, block: () -> Unit) {
        // With an outer transaction the event is deferred to its postCommit, so listeners never
        // see lots that may still be rolled back; if the outer transaction rolls back, no event
        // fires.
        val context = DB.getDefault().currentTransaction()
        if (context != null) {
            block()
            context.register(object : TransactionCallbackAdapter() {
                override fun postCommit() = fireChanged(tradeUuids)
            })
            return
        }
        DB.beginTransaction().use { transaction ->
            block()
            transaction.commit()
        }
        fireChanged(tradeUuids)
    }

    private fun fireChanged(tradeUuids: Set<Uuid>) {
        logger.debug { "Lots geändert: ${tradeUuids.size} Trades" }
        EventManager.fireEvent(PnlLotsChangedEvent(tradeUuids))
    }

    private fun rewriteInTransaction(trades: List<TradeDB>, systemCurrency: String, fx: FxLookup) {
        // Deleting before loading and calculating keeps rewrite idempotent: the trade's old lots
        // are always removed even when the calculation yields none.
        val uuids = trades.map { it.getUuid() }
        // IN lists are split into chunks of at most 200, e.g. 450 uuids give three delete
        // statements of 200, 200 and 50.
        uuids.chunked(IN_CHUNK_SIZE).forEach { chunk ->
            QPnlLotDB()
                .setProfileLocation(deleteLotsProfile)
                .trade.uuid.isIn(chunk)
                .delete()
        }
        val executionsByTrade = loadExecutions(uuids)
        val lots = trades.flatMap { trade ->
            LotCalculator.calculate(trade, executionsByTrade[trade.getUuid()].orEmpty(), systemCurrency, fx)
        }
        // Skips the save call when no trade produced lots.
        if (lots.isNotEmpty()) {
            DB.saveAll(lots)
        }
    }

    /** Lädt die Executions (samt Account) beliebig vieler Trades chunked und gruppiert sie je Trade. */
    internal fun loadExecutions(tradeUuids: List<Uuid>): Map<Uuid, List<ExecutionDB>> {
        val executions = tradeUuids
            .chunked(IN_CHUNK_SIZE)
            .flatMap {
                QExecutionDB()
                    .setProfileLocation(executionProfile)
                    .trade.uuid.isIn(it)
                    .fetch("account")
                    .findList()
            }
        // Every execution loaded here was matched by trade uuid, so a null trade is treated as a
        // broken invariant and fails the whole transaction.
        return executions.groupBy { it.getTrade()?.getUuid() ?: error("Execution ${it.getUuid()} ohne Trade") }
    }

    private fun storeLogicVersion(version: Int) {
        preferences.putInt(LOGIC_VERSION_KEY, version)
        try {
            // A failed flush is only logged; the value may then be lost on restart, which for
            // version 1 means a further rebuild rather than stale data.
            preferences.flush()
        } catch (e: BackingStoreException) {
            logger.warn(e) { "Logik-Version der Lot-Tabelle konnte nicht in die Preferences geschrieben werden" }
        }
    }
}
