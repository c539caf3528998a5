package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.lot.business.pnl.service.PnlEngine
import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Entscheidet nach einem Fehler über die Wiederholung: Cancellation wird durchgereicht,
 * sonst wird mit Backoff gewartet, der Fehler gemeldet und das letzte Ergebnis als
 * stale erneut ausgegeben. Liefert immer `true` (erneut versuchen).
 */
internal suspend fun FlowCollector<PeriodPnlResult>.retryDecision(
    failures: Ref.IntRef,
    engine: PeriodPnlEngine,
    query: PnlQuery,
    period: PnlPeriod,
    last: Ref.ObjectRef<PeriodPnlResult?>,
    cause: Throwable,
    attempt: Long,
): Boolean {
    // Cancellation must propagate so the coroutine can stop; retrying it would keep a cancelled
    // collection alive.
    if (cause is CancellationException) throw cause
    // Counter grows per consecutive failure and feeds the backoff; ResultsCollector resets it.
    failures.element++
    val wait = PnlEngine.backoff(failures.element)
    engine.reportError("Perioden-P&L fehlgeschlagen (Versuch ${failures.element}), neuer Versuch in $wait: $query / $period", cause)
    // Re-emits the last good result marked stale so subscribers keep a value during the wait;
    // nothing is emitted before the first success.
    last.element?.let { emit(it.copy(stale = true)) }
    delay(wait)
    return true
}
