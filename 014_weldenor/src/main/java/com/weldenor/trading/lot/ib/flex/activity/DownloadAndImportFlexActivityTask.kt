package com.weldenor.trading.lot.ib.flex.activity

import com.weldenor.trading.common.delayTo
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.today
import com.weldenor.trading.lot.business.config.Configuration
import com.weldenor.trading.lot.common.task.AbstractTask
import com.weldenor.trading.lot.common.task.ExecutionMode
import com.weldenor.trading.lot.common.task.TaskContext
import com.weldenor.trading.lot.common.task.TaskLifecycle
import com.weldenor.trading.lot.common.task.TaskPriority
import com.weldenor.trading.lot.ib.flex.FlexDownloadMutex
import com.weldenor.trading.lot.ib.flex.FlexDownloader
import com.weldenor.trading.lot.ib.flex.FlexError
import com.weldenor.trading.lot.ib.flex.FlexRetryClass
import com.weldenor.trading.lot.ib.flex.activity.importer.FlexActivityImport
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import mu.KotlinLogging

/**
 * Lädt tagesaktuell das Flex Activity Statement und importiert es.
 *
 * Läuft endlos (LIFECYCLE: Continuous) und schläft idle. Entscheidungslogik:
 * - [delayTo] übernimmt das Warten bis Mitternacht New York.
 * - `delay()` übernimmt die Wartezeiten zwischen Wiederholungsversuchen.
 * - On success: speichert [Configuration.lastFlexDownload] und idle'd bis Mitternacht.
 *
 * Retry-Strategie je Fehlerklasse ([FlexRetryClass.of]):
 * - PERMANENT: Warten bis Mitternacht New-York
 * - sonst: Statement in Arbeit - nach [NOT_READY_RETRY_DELAY] erneut versuchen
 * - andere Fehler: nach [TRANSIENT_RETRY_DELAY] erneut versuchen
 * - Cancellation wird immer propagiert (kein Retry bei job.cancel())
 */
class DownloadAndImportFlexActivityTask(
    caption: String = "Flex Download",
    val token: String,
    val query: String,
) : AbstractTask(
    name = caption,
    lifecycle = TaskLifecycle.CONTINUOUS,
    executionMode = ExecutionMode.MutexGroup("ib-flex"),
    priority = TaskPriority.NORMAL,
) {

    /**
     * Loops until cancelled; each pass either sleeps to the next New York midnight, retries after
     * a fixed delay, or records success, so a day is downloaded at most once.
     */
    override suspend fun execute(context: TaskContext) {
        while (true) {
            val today = today(newYorkTimezone)
            val last = Configuration.lastFlexDownload
            // Comparing against the stored date makes a restart on the same New York day skip
            // straight to sleeping instead of downloading again.
            if (last != null && last >= today) {
                // Heute schon erledigt - schlafen bis Mitternacht (New York)
                val nyMidnight = today
                    .plus(1, DateTimeUnit.DAY)
                    .atTime(LocalTime(0, 0))
                    .toInstant(newYorkTimezone)
                context.updateInfo("Flex Import für heute erledigt — warte bis Mitternacht New York.")
                delayTo(nyMidnight)
                continue
            }

            try {
                downloadAndImport(context)
                // Success - Zustandsänderung und zurück zum Schlafen.
                Configuration.lastFlexDownload = today
                context.updateInfo("Flex Import erfolgreich.")
                logger.info { "Flex Import erfolgreich." }
            } catch (ce: CancellationException) {
                // Rethrown before the generic Exception handler, which would otherwise swallow
                // cancellation and keep retrying after the task is cancelled.
                throw ce
            } catch (ex: FlexError) {
                val retryClass = FlexRetryClass.of(ex.code)
                if (retryClass == FlexRetryClass.PERMANENT) {
                    // Nicht erwartet. Nächsten MidnightNY abwarten
                    logger.error(ex) { "Flex Download endgültig fehlgeschlagen: ${ex.message}" }
                    context.updateInfo("Flex-Fehler: ${ex.message} — nächster Versuch morgen.")
                    // Computed from the day captured at the top of the pass, so a failure just
                    // after midnight still waits for the following midnight, not an instant
                    // already past.
                    val nextMidnight = today
                        .plus(1, DateTimeUnit.DAY)
                        .atTime(LocalTime(0, 0))
                        .toInstant(newYorkTimezone)
                    delayTo(nextMidnight)
                } else {
                    // Statement noch nicht generiert - Warten auf Report
                    logger.info { "Flex Statement noch nicht verfügbar (${ex.message}) — nächster Versuch in $NOT_READY_RETRY_DELAY." }
                    context.updateInfo("Statement noch nicht verfügbar — nächster Versuch in $NOT_READY_RETRY_DELAY.")
                    delay(NOT_READY_RETRY_DELAY)
                }
            } catch (ex: Exception) {
                logger.warn(ex) { "Flex Download fehlgeschlagen — nächster Versuch in $TRANSIENT_RETRY_DELAY." }
                context.updateInfo("Flex Download fehlgeschlagen (${ex.message}) — nächster Versuch in $TRANSIENT_RETRY_DELAY.")
                delay(TRANSIENT_RETRY_DELAY)
            }
        }
    }

    private suspend fun downloadAndImport(context: TaskContext) {
        context.updateInfo("Lade Flex Statement...")
        // The download runs under a lock keyed by the token, so only one download per token runs
        // at a time across tasks.
        val xmlAsString = FlexDownloadMutex.runWithLock(token) {
            FlexDownloader(token, query).download()
        }
        // Query als XML auf Platte ablegen.
        val tempFile = Files.createTempFile("flex-query", ".xml")
        tempFile.toFile().writeText(xmlAsString)

        context.updateInfo("Parse Flex Query...")
        val parsed = Files.newInputStream(tempFile).use { inputStream ->
            ActivityXmlParser.parse(inputStream, false)
        }
        FlexActivityImport(parsed).execute()
    }

    companion object {
        private val logger = KotlinLogging.logger {}
        val NOT_READY_RETRY_DELAY = 60.minutes
        val TRANSIENT_RETRY_DELAY = 15.minutes
    }
}
