package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.strategy.SmartEntryEquitiesStrategy.CloseAttempt
import com.weldenor.trading.lot.business.strategy.SmartEntryEquitiesStrategy.CloseRun

/**
 * Beendet die Order einer Schließ-Aktion und entscheidet über den
 * nächsten Schritt.
 *
 * Ist ein weiterer Versuch erlaubt und liegt ein Grund dafür vor, wird
 * erneut direkt am Markt geschlossen, sonst wird das Ergebnis übernommen.
 */
internal suspend fun SmartEntryEquitiesStrategy.observeCloseOrder(
    pending: CloseAttempt.Pending,
    obs: CloseObservation,
    retryAllowed: Boolean,
    run: CloseRun,
    trade: TradeDB,
    expected: XBigNum,
    cancelledOrders: Int,
    others: XBigNum,
) {
    // The order's end state is written first, whether the close is retried or its result applied.
    markDoneByIdent(pending.ident, obs.end, obs.maxFilled)
    val done = CloseAttempt.Done(pending.ident, obs)
    val reason = retryReasonOf(done)

    // A retry needs both permission and a reason; a null reason means the attempt's result is
    // final.
    if (retryAllowed && reason != null) {
        // The retry gets the same expected amount, cancelled count and others as the failed
        // attempt.
        retryPlainMarket(run, trade, pending.ident, reason, expected, cancelledOrders, others)
    } else {
        applyCloseOutcome(run, done, expected, cancelledOrders, others)
    }
}
