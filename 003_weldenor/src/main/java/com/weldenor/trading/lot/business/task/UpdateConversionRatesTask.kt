/*
 * Runs a one-shot, low-priority task that refreshes currency conversion rates against the
 * configured system currency, or against a fixed base if that currency is blank. `execute`
 * resolves the base once and then repeats the update command until it succeeds. It reports
 * progress through the task context and waits `RETRY_DELAY` after each failure.
 */
package com.weldenor.trading.lot.business.task

import com.weldenor.trading.lot.business.cmd.UpdateConversionRatesCmd
import com.weldenor.trading.lot.business.config.PreConfiguration
import com.weldenor.trading.lot.business.config.PreConfiguration.ConfigState
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle
import com.weldenor.trading.lot.common.task.TaskPriority
import kotlinx.coroutines.delay
import mu.KotlinLogging
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes

/**
 * Wechselkurse aktualisieren.
 *
 * Basis ist die im [PreConfiguration] hinterlegte Systemwährung ([ConfigState.systemCurrency]);
 * ist sie leer, wird [FALLBACK_BASE_CURRENCY] verwendet.
 *
 * Bei Fehler wird jede Minute erneut versucht, bis zum Erfolg.
 */
class UpdateConversionRatesTask : AbstractTask(
    name            = "FX-Kurse aktualisieren",
    lifecycle       = TaskLifecycle.ONE_SHOT,
    priority        = TaskPriority.LOW,
) {

    override suspend fun execute(context: TaskContext) {
        // The cast throws if the state is not a `ConfigState`. This happens before the retry loop,
        // so that failure ends the task at once instead of being retried.
        val base = (PreConfiguration.state.value as ConfigState)
            .systemCurrency
            .takeIf { it.isNotBlank() }
            ?: FALLBACK_BASE_CURRENCY

        context.updateInfo("Hole FX-Kurse ($base)…")
        logger.info { "Starte FX-Kurs-Aktualisierung, Basis=$base" }

        var attempt = 1

        // There is no attempt limit. Only a successful update (the `return`) or a cancellation
        // exception leaves this loop.
        while (true) {
            try {
                val changed = UpdateConversionRatesCmd(base).execute()
                context.updateInfo("FX-Kurse aktualisiert ($changed geändert).")
                logger.info { "FX-Kurse erfolgreich aktualisiert (Versuch $attempt)." }
                return
            } catch (e: CancellationException) {
                // Rethrowing is needed because the `Throwable` branch below would otherwise catch
                // cancellation and keep retrying.
                throw e
            } catch (e: Throwable) {
                logger.warn(e) { "FX-Kurs-Aktualisierung fehlgeschlagen (Versuch $attempt) – nächster Versuch in $RETRY_DELAY." }
                // With the 1-minute delay, `inWholeMinutes` shows "1 min".
                context.updateInfo("FX-Kurse fehlgeschlagen – Retry in ${RETRY_DELAY.inWholeMinutes} min…")
                delay(RETRY_DELAY)
                attempt++
            }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger {}

        // Basiswährung, falls keine Systemwährung hinterlegt ist.
        private const val FALLBACK_BASE_CURRENCY = "USD"

        /** Intervall zwischen Wiederholungsversuchen bei Fehler. */
        private val RETRY_DELAY = 1.minutes
    }
}
