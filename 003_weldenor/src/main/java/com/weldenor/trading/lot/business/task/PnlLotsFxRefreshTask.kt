/*
 * Keeps the FX-dependent columns of the P&L lots in step with the system currency and the
 * conversion rates, as a continuous, low-priority task. execute turns two sources into plain Unit
 * signals: system-currency changes from PreConfiguration.state, and created or updated rate events
 * from EventManager after combined events are expanded. Both are merged and conflated. Each
 * collected signal waits a short settle delay, calls PnlLots.refreshFx() and reports progress
 * through the TaskContext.
 */
package com.weldenor.trading.lot.business.task

import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.event.ConversionRateCreatedEvent
import com.weldenor.trading.lot.business.event.ConversionRateUpdatedEvent
import com.weldenor.trading.lot.business.pnl.lots.PnlLots
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.common.event.expandCombinedEvents
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle
import com.weldenor.trading.lot.common.task.TaskPriority
import com.weldenor.trading.lot.common.task.collectResilient
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge

/**
 * Permanenter Task: sobald sich die Systemwährung ändert oder ein
 * Wechselkurs angelegt bzw. gepflegt wird, werden die FX-abhängigen Spalten
 * der Lots neu berechnet.
 */
class PnlLotsFxRefreshTask : AbstractTask(
    name = "P&L-Lots: FX-Spalten",
    lifecycle = TaskLifecycle.CONTINUOUS,
    executionMode = ExecutionMode.Parallel,
    priority = TaskPriority.LOW,
) {

    /**
     * No refresh happens at start, because drop(1) skips the current currency, so this text stays
     * until the first real change.
     */
    override suspend fun execute(context: TaskContext) {
        context.updateInfo("Warte auf Währungs- oder Kursänderungen…")

        // Der erste Wert ist der Ausgangszustand und zählt nicht als Änderung.
        val currencyChanges = PreConfiguration.state
            .map { it.systemCurrency }
            .distinctUntilChanged()
            .drop(1)
            .map { Unit }

        // Verpackte Kurs-Events werden ausgepackt; jedes Kurs-Event genügt als Anstoß.
        val rateChanges = EventManager.events.expandCombinedEvents()
            .filter {
                it is ConversionRateCreatedEvent ||
                    it is ConversionRateUpdatedEvent
            }
            .map { Unit }

        // conflate keeps only the newest pending signal while the collector is busy. Five rate
        // events arriving during the delay or a running refresh therefore cause one more refresh,
        // not five.
        merge(currencyChanges, rateChanges)
            .conflate()
            .collectResilient(context, name) {
                // Kurz abwarten, dann einmal neu aufbauen.
                delay(SETTLE_DELAY)
                context.updateInfo("FX-Spalten der Lots aktualisieren…")
                // Takes no arguments, so every signal rebuilds the FX columns as a whole,
                // whichever rate or currency changed.
                PnlLots.refreshFx()
                context.updateInfo("FX-Spalten aktualisiert.")
            }
    }

    companion object {
        private val SETTLE_DELAY: Duration = 500.milliseconds
    }
}
