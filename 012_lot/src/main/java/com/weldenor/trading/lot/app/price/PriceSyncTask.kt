package com.weldenor.trading.lot.app.price

import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.business.task.GlobalTasks
import com.weldenor.trading.lot.common.task.TaskId
import com.weldenor.trading.lot.common.task.TaskManager
import kotlinx.coroutines.Job
import mu.KotlinLogging
import com.weldenor.trading.common.now
import com.weldenor.trading.common.toLocalDate
import com.weldenor.trading.common.contract.CandleBasis
import com.weldenor.trading.common.contract.CandleRequest
import com.weldenor.trading.common.contract.CandleSize
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.IPriceManager
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.UnsupportedUnderlyingException
import com.weldenor.trading.lot.business.entity.PriceSnapshotDB
import com.weldenor.trading.lot.business.pnl.price.LotInterval
import com.weldenor.trading.lot.business.pnl.price.MissingSpan
import com.weldenor.trading.lot.business.pnl.price.PriceSnapshots
import com.weldenor.trading.lot.business.pnl.price.PriceSyncPlan
import com.weldenor.trading.lot.business.pnl.service.LotRepository
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle
import com.weldenor.trading.lot.common.task.TaskPriority
import io.ebean.DB
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atStartOfDayIn

/** Task-Id des laufenden Price-Syncs. */
private var taskIdPriceSync: TaskId? = null

/** Job der täglichen Sync-Planung. */
private var dailyPriceSyncJob: Job? = null

/**
 * Startet den Price-Sync und merkt sich die Task-Id.
 */
fun GlobalTasks.startPriceSync() {
    val task = PriceSyncTask()
    TaskManager.submit(task)
    // Only the newest task id is kept; a second start without stop leaves the earlier task
    // uncancelled by stopPriceSync.
    taskIdPriceSync = task.id
}

/** Bricht einen laufenden Sync ab. */
fun GlobalTasks.stopPriceSync() {
    // Clearing the id after cancel makes repeated stops harmless.
    taskIdPriceSync?.let { TaskManager.cancel(it) }
    taskIdPriceSync = null
}

/** Startet den Sync neu. */
fun GlobalTasks.restartPriceSync() {
    stopPriceSync()
    startPriceSync()
}

/*
 *****************************************************************************
 * Täglicher Re-Sync
 *****************************************************************************
 */

/**
 * Plant den täglichen Re-Sync (Start bei [PriceSyncTask.DAILY_SYNC_TIME_NY],
 * New Yorker Zeit) ein. Ohne Verbindung wird der Lauf übersprungen; eine
 * bereits aktive Planung bleibt bestehen.
 */
fun GlobalTasks.startDailyPriceSync() {
    // A still-active schedule is kept, so repeated calls never stack daily jobs.
    if (dailyPriceSyncJob?.isActive == true) return
    dailyPriceSyncJob = launchDailyAt(
        time = PriceSyncTask.DAILY_SYNC_TIME_NY,
        zone = newYorkTimezone,
        name = "Price Sync",
    ) {
        // The connection is checked at each trigger time, not at scheduling time; a missed day is
        // only logged, not retried.
        if (ConnectionManager.connectedState.value) startPriceSync()
        else KotlinLogging.logger("PriceSyncSchedule").info {
            "Price Sync ${PriceSyncTask.DAILY_SYNC_TIME_NY} New York übersprungen: nicht verbunden"
        }
    }
}

/** Bricht die tägliche Sync-Planung ab. */
fun GlobalTasks.stopDailyPriceSync() {
    // Cancels the schedule only; a sync already started by it keeps running until stopPriceSync.
    dailyPriceSyncJob?.cancel()
    dailyPriceSyncJob = null
}



/**
 * Lädt fehlende Tagesschlusskurse der Lot-Symbole vom Broker nach und speichert sie als Snapshots.
 *
 * Angefragt werden nur Spannen (Symbol, Handelstage), für die laut Plan Tagesschlüsse fehlen – bis einschließlich
 * des letzten abgeschlossenen Handelstages. Tage ohne Kurs werden als Marker „geprüft, kein Kurs“ gespeichert.
 */
class PriceSyncTask( caption: String = "Price Sync" ) : AbstractTask(
    caption,
    TaskLifecycle.ONE_SHOT,
    ExecutionMode.MutexGroup( "price-sync" ),
    TaskPriority.NORMAL
) {

    override suspend fun execute( context: TaskContext ) {
        // Without a healthy market nothing is requested or stored, so the missing days stay open
        // for a later run.
        val market = ConnectionManager.healthyMarket
        if ( null == market ) {
            logger.info { "Kein gesunder Market, Price Sync abgebrochen – der nächste Connect- oder Tageslauf holt nach" }
            context.updateInfo( "Nicht verbunden" )
            return
        }

        context.updateInfo( "Soll/Ist der Tagesschlüsse bestimmen…" )

        // Symbole kontraktnormalisiert führen, damit alle Intervalle eines Kontrakts auf demselben Schlüssel landen
        val contracts = HashMap<String, Contract>()
        val intervals = LotRepository
            .lotIntervals()
            .mapNotNull { normalize( it, contracts ) }

        val existing = PriceSnapshots.dailyDates( contracts.keys )
        val lastDay = PriceSyncPlan.lastCompleteTradingDay( now() )
        val missing = PriceSyncPlan.missing(
            PriceSyncPlan.requiredSpans( intervals, lastDay ), existing
        )
        // Offene Spannen werden immer bedient, geschlossene je Lauf begrenzt; übrige erscheinen im nächsten Lauf wieder.
        val ( open, closed ) = missing.partition { it.open }
        val selected = open + closed.take( MAX_CLOSED_SPANS_PER_RUN )
        // Counts the closed spans left out by the cap, never negative. For example, 250 closed
        // spans with a cap of 200 gives 50 deferred; 120 closed spans gives 0.
        val deferred = closed.size - minOf( closed.size, MAX_CLOSED_SPANS_PER_RUN )
        logger.info {
            "Price Sync gestartet: ${ contracts.size } Symbole, ${ missing.size } mit fehlenden Tagesschlüssen " +
                "(${ missing.sumOf { it.days.size } } Tage), letzter abgeschlossener Handelstag $lastDay, " +
                "${ selected.size } Requests in diesem Lauf${
                    if ( deferred > 0 ) ", $deferred geschlossene Spannen auf den nächsten Lauf verschoben" else ""
                }"
        }

        var stored = 0
        var markers = 0
        var failed = 0

        // Nach je BATCH_SIZE Requests kurz pausieren
        selected.chunked( BATCH_SIZE ).forEachIndexed { batchIndex, batch ->
            if ( batchIndex > 0 ) {
                // Checked before the pause so a cancelled task stops between batches without
                // waiting out BATCH_PAUSE.
                context.ensureActive()
                delay( BATCH_PAUSE )
            }
            batch.forEachIndexed { indexInBatch, span ->
                val index = batchIndex * BATCH_SIZE + indexInBatch
                context.ensureActive()
                context.update(
                    info = "${ index + 1 }/${ selected.size }: ${ span.symbol } (${ span.days.size } Tage)",
                    progress = index.toFloat() / selected.size
                )

                try {
                    // getValue cannot miss here: every span symbol comes from an interval that
                    // normalize already registered in contracts under the same normalized key.
                    val ( s, m ) = sync( market.prices, contracts.getValue( span.symbol ), span, lastDay )
                    stored += s
                    markers += m
                } catch ( ex: CancellationException ) {
                    // Cancellation must be rethrown before the generic catch below, or cancelling
                    // the task would be counted as a failed symbol and the loop would carry on.
                    throw ex
                } catch ( ex: Exception ) {
                    failed++
                    // Einzelsymbol darf den Lauf nicht abbrechen – die Tage bleiben offen und erscheinen im nächsten Lauf wieder
                    logger.warn( ex ) { "Fehler beim Laden der Tagesschlüsse für ${ span.symbol } (${ span.from }..${ span.to })" }
                }
            }
        }

        logger.info {
            "Price Sync abgeschlossen: $stored Tagesschlüsse und $markers Marker „geprüft, kein Kurs“ gespeichert, " +
                "$failed Symbole fehlgeschlagen${ if ( deferred > 0 ) ", $deferred Spannen verschoben" else "" }"
        }
        context.update( info = "Fertig ($stored neue Tage)", progress = 1f )
    }

    /** Unparsebare Symbole werden verworfen (protokolliert) statt den Lauf zu killen */
    private fun normalize( interval: LotInterval, contracts: MutableMap<String, Contract> ): LotInterval? {
        val contract = try {
            Contract.fromSymbol( interval.symbol )
        } catch ( ex: Exception ) {
            logger.warn( ex ) { "Symbol '${ interval.symbol }' ist nicht als Kontrakt lesbar – keine Tagesschlüsse" }
            return null
        }
        // The first Contract parsed for a normalized symbol is kept; later raw symbols that map to
        // the same key reuse it.
        contracts.putIfAbsent( contract.symbol, contract )
        return interval.copy( symbol = contract.symbol )
    }

    /**
     * Lädt Tageskerzen (D1) über die Spanne und speichert die daraus geplanten Zeilen: Tage mit Schlusskurs
     * als Kurs, übrige als Marker (kein Kurs). Optionen werden als MIDPOINT, alles andere als TRADES angefragt.
     * Liefert (gespeicherte Kurse, gespeicherte Marker).
     */
    private suspend fun sync( prices: IPriceManager,
                              contract: Contract,
                              span: MissingSpan,
                              lastDay: LocalDate ) : Pair<Int, Int> {
        val basis = if ( contract is Option ) CandleBasis.MIDPOINT else CandleBasis.TRADES
        // A contract counts as expired only if its expiration is strictly before the last complete
        // trading day; an option that expires on lastDay itself is still handled as live.
        val expired = contract is Option && contract.expiration < lastDay
        val request = CandleRequest(
            contract = contract,
            size = CandleSize.D1,
            from = span.from.atStartOfDayIn( newYorkTimezone ),
            to = now(),
            basis = basis
        )

        val candles = try {
            prices.getCandles( request )
        } catch ( ex: UnsupportedUnderlyingException ) {
            // Unbekanntes Symbol wie eine leere Antwort behandeln
            logger.debug { "Symbol ist dem Broker nicht (mehr) bekannt: ${ contract.symbol }" }
            emptyList()
        } catch ( ex: CancellationException ) {
            // Same rule as in execute: cancellation must pass through untouched and not be treated
            // as an empty answer for an expired option.
            throw ex
        } catch ( ex: Exception ) {
            // Nur bei verfallenen Optionen wird ein Fehler wie eine leere Antwort behandelt
            if ( !expired ) throw ex

            logger.debug {
                "${ ( contract as Option ).symbol }: verfallen, Broker liefert nichts mehr (${ ex.message }) – " +
                    "Spanne ${ span.from }..${ span.to } wird markiert"
            }
            emptyList()
        }

        // Candles without a close are dropped. If two candles fall on the same New York date,
        // toMap keeps the later one.
        val closeByDay = candles
            .mapNotNull { candle ->
                candle.close?.let { candle.start.toLocalDate( newYorkTimezone ) to it }
            }
            .toMap()

        val rows = PriceSyncPlan.snapshotRows( span, closeByDay, lastDay, expired )
        if ( rows.isEmpty() ) {
            logger.debug {
                "${ contract.symbol }: ${ candles.size } Kerzen für ${ span.from }..${ span.to } (${ basis }), " +
                    "nichts zu speichern – ${ span.days.size } Tage bleiben offen"
            }
            return 0 to 0
        }

        val snapshots = rows.map { ( day, close ) -> PriceSnapshotDB().apply {
            symbol = contract.symbol; setDate(day); setPrice(close)
        } }
        // Saving the rows and reporting the change share one transaction, so the snapshot cache is
        // told about the symbol only together with the rows. If anything throws before commit, use
        // ends the transaction without committing and the days stay missing.
        DB.beginTransaction().use { transaction ->
            DB.saveAll( snapshots )
            PriceSnapshots.changed( setOf( contract.symbol ) )
            transaction.commit()
        }

        val markers = snapshots.count { it.getPrice() == null }
        // Days of the span that the plan produced no row for are not stored, so they show up as
        // missing again in the next run.
        val unresolved = span.days.size - snapshots.size
        logger.debug {
            "${ contract.symbol }: ${ snapshots.size } Tage gespeichert (${ span.from }..${ span.to }, ${ basis }), " +
                "davon $markers ohne Kurs${ if ( expired ) ", Kontrakt verfallen" else "" }" +
                if ( unresolved > 0 ) ", $unresolved Tage bleiben offen" else ""
        }
        // Returns stored prices as rows minus markers. For example, 10 rows of which 3 have no
        // price gives 7 to 3.
        return ( snapshots.size - markers ) to markers
    }

    companion object {
        private val logger = KotlinLogging.logger {}

        /** Uhrzeit (New York) des täglichen Syncs */
        val DAILY_SYNC_TIME_NY = LocalTime( 18, 30 )

        /** Requests je Batch */
        const val BATCH_SIZE = 20

        /** Pause zwischen zwei Batches */
        val BATCH_PAUSE = 2.seconds

        /** Höchstzahl geschlossener Spannen je Lauf; offene Spannen werden immer angefragt */
        const val MAX_CLOSED_SPANS_PER_RUN = 200
    }
}
