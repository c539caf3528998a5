package com.weldenor.trading.lot.app.connection

import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.desk.ISession
import com.weldenor.trading.common.desk.SessionPhase
import com.weldenor.trading.ib.tws.contract.ib.TwsContractManager
import com.weldenor.trading.lot.app.price.startPriceSync
import com.weldenor.trading.lot.business.event.TwsConnectionEvent
import com.weldenor.trading.lot.business.task.GlobalTasks
import com.weldenor.trading.lot.common.event.EventManager
import com.weldenor.trading.lot.ib.flex.activity.startFlexImport
import com.weldenor.trading.lot.ib.tws.startTwsSynchronization
import com.weldenor.trading.lot.ib.tws.stopTwsSynchronization

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import mu.KotlinLogging

/**
 * Verbindet die bestehende Altwelt mit der [ISession]-Sitzung.
 *
 * Sobald die Sitzung bereit ist, richtet die Brücke den [ContractManager] auf den Sitzungskatalog ein
 * und startet Synchronisation, Flex-Import und Preisabgleich. Fällt die Sitzung, räumt die Brücke die
 * Altwelt auf ([release]), bis sie wieder bereit ist.
 */
class LegacyBridge(
    private val sessions: StateFlow<ISession>,
    scope: CoroutineScope
) {
    private val logger = KotlinLogging.logger {}

    private val initialized = MutableStateFlow(false)

    /** Phase der jeweils aktuellen Sitzung. */
    private val phase: Flow<SessionPhase> = sessions.flatMapLatest { it.phase }

    /** Verbunden, wenn die Sitzung bereit UND die Altwelt initialisiert ist. */
    val connectedState: StateFlow<Boolean> =
        combine(phase, initialized) { phase, init -> init && phase is SessionPhase.Ready }
            .distinctUntilChanged()
            .stateIn(scope, SharingStarted.Eagerly, false)

    init {
        // ContractManager auf den Sitzungskatalog einrichten, sobald die Sitzung bereit ist.
        scope.launch {
            phase.collect { phase ->
                if (phase is SessionPhase.Ready) {
                    // Repeated Ready emissions do nothing while the legacy world is already
                    // initialized.
                    if (!initialized.value) onReady()
                } else if (!phase.isUp) {
                    // Fällt die Sitzung, räumt die Brücke die Altwelt auf: connectedState wird false,
                    // Synchronisation und ContractManager enden — bis die Sitzung wieder bereit ist.
                    onDown()
                }
            }
        }

        // Verbindungsereignis an die Altwelt, wenn sich der kombinierte Zustand ändert.
        scope.launch {
            // A StateFlow hands its current value to a new collector, so a
            // TwsConnectionEvent(false) also fires at startup. After that, only changes are sent.
            connectedState.collect { connected ->
                EventManager.fireEvent(TwsConnectionEvent(connected))
            }
        }
    }

    private suspend fun onReady() {
        logger.info { "Sitzung bereit — initialisiere Altwelt" }
        // Cancellation is rethrown so the collector stops with its scope. Any other failure is
        // only logged, leaves initialized false, and the next Ready phase retries.
        runCatching {
            // ContractManager auf den Sitzungskatalog zeigen — der Katalog der TWS-Sitzung ist selbst der
            // ContractManager.
            ContractManager.impl = sessions.value.catalog as? TwsContractManager
                ?: error("Katalog der TWS-Sitzung ist kein TwsContractManager — SessionFactory prüfen")

            GlobalTasks.startTwsSynchronization()
            GlobalTasks.startFlexImport()
            GlobalTasks.startPriceSync()
            // Set last, so connectedState only turns true once all three tasks have started.
            initialized.value = true
        }.onFailure { if (it is CancellationException) throw it else logger.warn { "Initialisierung der Altwelt fehlgeschlagen: $it" } }
    }

    /**
     * Räumt die Altwelt auf, wenn die Sitzung nicht mehr oben ist: connectedState wird false, Synchronisation
     * und ContractManager enden. Idempotent — initialized wird beim ersten Abbau gelöscht, jeder weitere
     * Abbau ist ein No-Op.
     *
     * Solange die Altwelt nie initialisiert wurde (und kein ContractManager gesetzt ist), wird nichts zerstört.
     */
    private fun onDown() {
        // Skipped only when both flags are unset. If a start step failed after the catalog was
        // assigned, impl is non-null and release still runs.
        if (!initialized.value && ContractManager.impl == null) return
        logger.info { "Sitzung nicht mehr oben — Altwelt abgebaut" }
        release()
    }

    /** Beendet die Altwelt-Prozesse, die von der TWS-Sitzung abhängen, und gibt den ContractManager frei. */
    fun release() {
        // Cleared first, so connectedState drops to false before synchronization stops and the
        // ContractManager is reset.
        initialized.value = false
        GlobalTasks.stopTwsSynchronization()
        ContractManager.impl = null
    }
}
