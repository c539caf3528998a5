/*
 * Forwards P&L results and resubscribes to the upstream flow after every failure except
 * cancellation, waiting PnlEngine.backoff of the consecutive failure count between attempts. The
 * failure count and last fresh result live only for one collectInto call.
 */
package com.weldenor.trading.lot.business.pnl.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.retryWhen

private class ResilientFlow(
    private val upstream: Flow<PnlResult>,
    private val engine: PnlEngine,
    private val query: PnlQuery,
) {
    suspend fun collectInto(collector: FlowCollector<PnlResult>) {
        var failures = 0
        var last: PnlResult? = null
        upstream
            .retryWhen { cause, _ ->
                if (cause is CancellationException) return@retryWhen false
                // The first failure passes 1 to backoff, and the count keeps rising until a
                // non-stale result arrives.
                failures++
                val wait = PnlEngine.backoff(failures)
                engine.logger.error(cause) {
                    "P&L-Beobachtung fehlgeschlagen (Versuch $failures), neuer Versuch in $wait: $query"
                }
                // re-emit the last good result marked as stale while waiting for the retry
                last?.let { emit(it.copy(quality = it.quality.copy(stale = true))) }
                delay(wait)
                // Returning true always resubscribes, so failures are retried without a cap.
                true
            }
            .collect { result ->
                if (!result.quality.stale) {
                    failures = 0
                    last = result
                }
                collector.emit(result)
            }
    }
}
