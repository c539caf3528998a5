package com.weldenor.trading.lot.app.power

import java.util.Locale
import mu.KotlinLogging

/**
 * Verhindert den Systemschlaf.
 *
 * [acquire] setzt den Schlaf-Schutz, [release] gibt ihn frei.
 *
 * Plattform-spezifische Implementierung über [forCurrentOs] — gemeinsames
 * Interface für macOS und Windows.
 */
internal interface SleepInhibitor {

    /** Setzt eine Schlaf-Sperre. @return `true`, wenn die Sperre aktiv ist, `false` bei Fehler. */
    fun acquire(): Boolean

    /** Gibt eine zuvor gesetzte Schlaf-Sperre frei. Ohne Sperre ist [release] ein sicherer No-op. */
    fun release()

    companion object {

        /**
         * Liefert den passenden [SleepInhibitor] für das aktuelle OS,
         * [null] für unbekannte/nicht unterstützte Systeme oder wenn die
         * Initialisierung fehlschlägt.
         *
         * Führt OS-Erkennung über [System.getProperty] `"os.name"` durch.
         *
         * @return Plattform-spezifischer [SleepInhibitor] (macOS, Windows)
         *   oder [null].
         */
        fun forCurrentOs(): SleepInhibitor? {
            // Matching is a substring test on the lower-cased name, so any name containing "mac"
            // or "win" is chosen in that order.
            val os = System.getProperty("os.name").lowercase(Locale.getDefault())
            // runCatching catches failures while building the inhibitor, such as a missing native
            // library or symbol, and turns them into null plus a warning.
            return runCatching {
                when {
                    os.contains("mac") -> MacSleepInhibitor()
                    os.contains("win") -> WindowsSleepInhibitor()
                    else -> null // kein unterstütztes OS
                }
            }.onFailure { e ->
                logger.warn(e) { "Sleep-Inhibitor konnte nicht initialisiert werden" }
            }.getOrNull()
        }

        private val logger = KotlinLogging.logger {}
    }
}
