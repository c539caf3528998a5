package com.weldenor.trading.ib.tws.api.command

import com.weldenor.trading.ib.tws.api.TwsDisconnectedException
import com.weldenor.trading.ib.tws.api.TwsRequestError

import io.github.oshai.kotlinlogging.KotlinLogging
import io.ktor.utils.io.ClosedWriteChannelException

import java.io.IOException

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private val logger = KotlinLogging.logger {}

/**
 * Obergrenze, wie lange eine Abmeldung dauern darf, bevor sie aufgegeben wird.
 */
val UNSUBSCRIBE_BUDGET = 3.seconds

/**
 * Führt eine Abmeldung unabbrechbar ([NonCancellable]) und höchstens
 * [UNSUBSCRIBE_BUDGET] lang aus.
 *
 * Eine Zeitüberschreitung oder eine bereits geschlossene Verbindung wird nur
 * protokolliert, nicht weitergereicht.
 */
suspend fun unsubscribeQuietly(block: suspend () -> Unit) {
	// NonCancellable lets the unsubscribe still run when the calling coroutine is already being
	// cancelled, which is the usual moment it is called.
	withContext(NonCancellable) {
		try {
			// The timeout keeps a stalled connection from blocking cleanup; since block returns
			// Unit, null here only means the budget ran out.
			withTimeoutOrNull(UNSUBSCRIBE_BUDGET) {
				block.invoke()
			} ?: logger.debug { "Abmeldung nach $UNSUBSCRIBE_BUDGET aufgegeben" }
		} catch (e: ClosedWriteChannelException) {
			logger.debug { "Abmeldung entfällt, Verbindung bereits geschlossen" }
		} catch (e: IOException) {
			// Any other I/O failure counts as a lost connection and is only logged, so cleanup
			// never throws.
			logger.debug(e) { "Abmeldung entfällt, Verbindung bereits geschlossen" }
		}
	}
}

/**
 * Gibt an, ob die Abfrage mit [requestId] durch die TWS beendet wurde: durch
 * einen Fehler zu genau dieser Anfragennummer oder durch eine Trennung der
 * Verbindung ([TwsDisconnectedException]).
 */
fun endedByTws(cause: Throwable?, requestId: Int): Boolean {
	// An error carrying a different request id does not end this query; a null cause yields false.
	return (cause is TwsRequestError && cause.requestId == requestId) || cause is TwsDisconnectedException
}
