package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.strategy.state.EquityMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Beobachtet die Close-Order bis zu ihrem Ausgang und wertet ihn ohne
 * Abbruchmöglichkeit aus. Schlägt die Beobachtung fehl, wird der Bestand als
 * ungeschützt gemeldet; der Watch-Job wird in jedem Fall ausgetragen.
 */
internal suspend fun SmartEntryEquitiesStrategy.observeCloseOrder(
    run: SmartEntryEquitiesStrategy.CloseRun,
    pending: SmartEntryEquitiesStrategy.CloseAttempt.Pending,
    expected: XBigNum,
    retryAllowed: Boolean,
    trade: TradeDB,
    cancelledOrders: Int,
    others: XBigNum,
) {
    try {
        val obs = run.orders.awaitObserved(pending.state) { closeOrderOutcome(it) != null }
        // Running the evaluation under NonCancellable lets it finish once an outcome is observed,
        // even if the surrounding job is cancelled meanwhile.
        withContext(NonCancellable) {
            handleCloseObservation(pending, obs, expected, retryAllowed, trade, cancelledOrders, others, run)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops normally and is not reported as an
        // unprotected position.
        throw e
    } catch (e: Exception) {
        logger.error(e) { "Smart Entry Aktien: Nachbeobachtung der Close-Order ${pending.ident} fehlgeschlagen" }
        // Any other failure while observing or evaluating leaves the close outcome unknown, so the
        // position is reported as unprotected.
        failUnprotected(run.stock, expected, EquityMessage.CloseTradeFailed)
    } finally {
        // Runs on success, failure and cancellation, so no watch job stays registered for this
        // ident.
        closeWatchJobs.remove(pending.ident)
    }
}
