package com.weldenor.trading.lot.app.power

import com.weldenor.trading.lot.app.connection.ConnectionManager
import com.weldenor.trading.lot.app.lifecycle.AppLifecycle
import com.weldenor.trading.lot.common.coroutine.catchWithLogging
import com.weldenor.trading.lot.common.lifecycle.AppCloseable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import mu.KotlinLogging

/**
 * Hält den Rechner wach, solange die App verbunden ist
 * (Verbindungsstatus des [ConnectionManager]).
 * Wird die Verbindung getrennt bzw. schließt die App, wird der
 * Schlaf-Schutz wieder freigegeben.
 *
 * OS-spezifische Anbindung siehe [SleepInhibitor]; ohne unterstütztes OS
 * geschieht nichts.
 */
object PowerManager : CoroutineScope by CoroutineScope(Dispatchers.IO + catchWithLogging()), AppCloseable {

    private val logger = KotlinLogging.logger {}

    // Guarded by: this — nur über [start]/[acquire]/[release] angefasst.
    private var inhibitor: SleepInhibitor? = null
    private var held: Boolean = false
    private var started: Boolean = false

    /**
     * Tritt dem Lifecycle bei und beginnt, dem Verbindungsstatus zu folgen.
     * Idempotent; ohne unterstütztes OS ein No-op.
     */
    @Synchronized
    fun start() {
        // The started flag is set even when no inhibitor exists, so an unsupported OS is probed
        // and logged only once.
        if (started) return
        started = true

        val platformInhibitor = SleepInhibitor.forCurrentOs()
        if (platformInhibitor == null) {
            logger.info { "Kein Sleep-Inhibitor für dieses OS — Rechner schläft bei Inaktivität trotz Verbindung" }
            return
        }
        inhibitor = platformInhibitor
        // Registration only happens with an inhibitor present, so close runs only when there is
        // something to release.
        AppLifecycle.register(this)

        // Every emitted connection state is forwarded; the held flag in acquire and release
        // absorbs repeated equal values.
        launch {
            ConnectionManager.connectedState.collect { connected ->
                if (connected) acquire() else release()
            }
        }
    }

    @Synchronized
    private fun acquire() {
        if (held) return
        // A failed platform acquire leaves held false, so the next connected emission tries again.
        held = inhibitor?.acquire() ?: false
        if (held) logger.info { "Sleep-Inhibitor aktiv — Rechner bleibt wach, solange die App betriebsbereit ist" }
    }

    @Synchronized
    private fun release() {
        if (!held) return
        // Held is cleared before the platform call, so even if release fails the state counts as
        // not held.
        held = false
        inhibitor?.release()
        logger.info { "Sleep-Inhibitor freigegeben" }
    }

    override fun close() {
        // Cancels collection first so a late connected emission cannot re-acquire after the final
        // release.
        cancel()
        release()
    }
}
