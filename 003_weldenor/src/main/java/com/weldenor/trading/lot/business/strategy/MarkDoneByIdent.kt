/*
 * Stores an order's final outcome on the IO dispatcher and only logs a failure while storing it.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.lot.business.cmd.MarkOrderDoneCmd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Schreibt den Endzustand der Order. Ein Fehler beim Speichern wird
 * nur geloggt und nicht weitergereicht.
 */
internal suspend fun SmartEntryEquitiesStrategy.markDoneByIdent(
    ident: String?,
    end: OrderState?,
    maxFilled: XBigNum,
) {
    // Only Filled maps to FILLED. Any other end state, including null, becomes CANCELED.
    val outcome = if (end is OrderState.Filled) MarkOrderDoneCmd.Outcome.FILLED else MarkOrderDoneCmd.Outcome.CANCELED
    // With no ident, nothing is written.
    if (ident == null) return
    withContext(Dispatchers.IO) {
        try {
            MarkOrderDoneCmd(ident, outcome).execute()
        } catch (e: Exception) {
            // The exception is logged and swallowed, so the suspend caller continues.
            logger.error(e) { "Smart Entry Aktien: Endzustand der Order $ident nicht speicherbar" }
        }
    }
}
