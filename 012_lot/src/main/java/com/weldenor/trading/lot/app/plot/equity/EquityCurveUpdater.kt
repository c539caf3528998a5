package com.weldenor.trading.lot.app.plot.equity

import com.weldenor.trading.lot.business.event.PnlLotsChangedEvent
import com.weldenor.trading.lot.business.pnl.service.PnlService
import com.weldenor.trading.lot.business.pnl.service.equity.equityCurve
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/** Intervall fuer den Live-Tick: haelt die gaettende offene P/L aktuell. */
val EQUITY_CURVE_LIVE_INTERVAL = 10.toDuration(DurationUnit.SECONDS)

// Fenster fuer das Buendeln von Ereignisraffungen UND Live-Ticks, damit ein Burst
// von PnlLotsChangedEvent nicht N Neuberechnungen ausloest.
val EQUITY_CURVE_DEBOUNCE = 250.toDuration(DurationUnit.MILLISECONDS)

/**
 * Haelt den [EquityCurveController] eines Charts automatisch aktuell: bei Aenderungen
 * an der Trade-Auswahl/Waehrung, bei relevanten [PnlLotsChangedEvent]s und -- im
 * Live-Modus ([EquityCurveSource.live]) -- periodisch, damit gaettende offene P/L
 * laufend mitlaeuft.
 *
 * Trifft ein neuer Stoss ein, waehrend eine Berechnung laeuft, wird diese abgebrochen
 * und neu gestartet: es bleibt eine aktuelle Berechnung, nicht mehrere veraltete.
 */
fun CoroutineScope.keepEquityCurveUpdated(
    controller: EquityCurveController,
    source: Flow<EquityCurveSource>
): Job = launch {
    // Starts at null, so nothing is calculated and every lot event is dropped until the source
    // emits its first value.
    val latest = MutableStateFlow<EquityCurveSource?>(null)
    launch { source.collect { latest.value = it } }

    // A change of only the live flag does not recalculate here; it only starts or stops the ticks.
    val structural = latest
        .filterNotNull()
        .distinctUntilChangedBy { Triple(it.query, it.currency, it.tradeUuids) }
        .map { }
    val lotChanges = EventManager.events.expandCombinedEvents()
        .filterIsInstance<PnlLotsChangedEvent>()
        .filter { event -> latest.value?.tradeUuids?.any { event.affects(it) } == true }
        .map { }
    // flatMapLatest cancels the endless tick loop as soon as live turns false.
    val liveTicks = latest
        .map { it?.live ?: false }
        .distinctUntilChanged()
        .flatMapLatest { live -> if (live) flow { while (true) { delay(EQUITY_CURVE_LIVE_INTERVAL); emit(Unit) } } else emptyFlow() }

    // Triggers closer together than 250 ms merge into one run; a steady stream faster than that
    // keeps postponing it.
    merge(structural, lotChanges, liveTicks)
        .debounce(EQUITY_CURVE_DEBOUNCE)
        .collectLatest {
            // Reads the newest source, not the one that triggered, so a stale selection is never
            // charted.
            val current = latest.value ?: return@collectLatest
            try {
                controller.updateData(PnlService.equityCurve(current.query, current.currency))
            } catch (e: CancellationException) {
                // collectLatest cancels this block when a newer trigger arrives, so cancellation
                // must be rethrown rather than logged as a failed calculation.
                throw e
            } catch (e: Exception) {
                // Fehlschlag darf kein Problem sein: der Chart bleibt mit letzter Kurve stehen.
                logger.error(e) { "Equity-Kurve nicht berechenbar, letzte Kurve bleibt stehen: ${current.query}" }
            }
        }
}
