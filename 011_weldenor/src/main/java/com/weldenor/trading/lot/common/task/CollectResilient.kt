package com.weldenor.trading.lot.common.task

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import mu.KotlinLogging

private val logger = KotlinLogging.logger("collectResilient")

/**
 * Wie [collect], aber mit Widerstandsfaehigkeit: meldet Fehler ueber
 * [context.updateInfo] und faengt sie ab.
 * Nach [maxConsecutiveFailures] Fehlern in Folge wird der Fehler
 * weitergeworfen und der Task scheitert; ein Erfolg setzt den Zaehler zurueck.
 */
suspend fun <T> Flow<T>.collectResilient(
    context: TaskContext,
    name: String,
    maxConsecutiveFailures: Int = 5,
    block: suspend (T) -> Unit
) {
    // Counts failures in a row only; any successful element resets it to zero.
    var consecutiveFailures = 0
    collect {
        try {
            block(it)
            if (consecutiveFailures > 0)
                logger.info { "$name: wieder erfolgreich nach $consecutiveFailures Fehlversuchen" }
            consecutiveFailures = 0
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            consecutiveFailures++
            logger.error(e) { "$name: Verarbeitung fehlgeschlagen ($consecutiveFailures/$maxConsecutiveFailures)" }
            context.updateInfo("$consecutiveFailures Fehlversuche in Folge — ${e.message}")
            // With the default of 5, four failures in a row are tolerated, and the fifth ends
            // collection with that exception.
            if (consecutiveFailures >= maxConsecutiveFailures) {
                logger.error { "$name: $consecutiveFailures Fehlversuche in Folge — der Task wird beendet" }
                throw e
            }
        }
    }
}
