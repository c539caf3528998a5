package com.weldenor.trading.lot.business.cmd.ext

import io.ebean.DB

import jakarta.persistence.OptimisticLockException

import mu.KotlinLogging

private val logger = KotlinLogging.logger { }

/**
 * Führt den Block erneut aus, wenn er einen Versionskonflikt
 * ([OptimisticLockException]) auslöste; vor jedem neuen Versuch werden die
 * übergebenen Beans neu gelesen.
 *
 * Der letzte der [attempts] Versuche reicht einen Konflikt weiter.
 */
fun <T> retryOnConflict(vararg beans: Any?, attempts: Int = 3, block: () -> T): T {
  // Runs attempts minus one guarded tries; with attempts of 1 or less there are none and the block
  // runs once unguarded.
  repeat(attempts - 1) { attempt ->
    try {
      return block()
    } catch (e: OptimisticLockException) {
      refreshForRetry(beans, e, attempt, attempts)
    }
  }

  // A conflict on this last try propagates to the caller.
  return block()
}

/**
 * Wie [retryOnConflict], für Blöcke, die suspendieren.
 */
suspend fun <T> retryOnConflictSuspendable(vararg beans: Any?, attempts: Int = 3, block: suspend () -> T): T {
  repeat(attempts - 1) { attempt ->
    try {
      return block()
    } catch (e: OptimisticLockException) {
      refreshForRetry(beans, e, attempt, attempts)
    }
  }

  return block()
}

/**
 * Liest die Beans vor dem nächsten Versuch neu; scheitert das, wird der
 * ursprüngliche Konflikt [cause] geworfen.
 */
private fun refreshForRetry(beans: Array<out Any?>, cause: OptimisticLockException, attempt: Int, attempts: Int) {
  logger.info { "Versionskonflikt (Versuch ${attempt + 1}/$attempts) — lese neu und wiederhole" }
  // Null entries are skipped, so optional beans may be passed directly.
  beans.filterNotNull().forEach { bean ->
    try {
      DB.refresh(bean)
    } catch (e: Exception) {
      logger.info { "Neulesen fehlgeschlagen (Zeile geloescht?) — gebe den Konflikt weiter: ${e.message}" }
      // The original conflict is rethrown instead of the refresh error, so callers see a single
      // exception type.
      throw cause
    }
  }
}
