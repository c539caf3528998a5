package com.weldenor.trading.lot.business.pnl.lots

import kotlin.uuid.Uuid

/**
 * Reconciliation result for one trade. Each [Kind] is either hard or record-only.
 */
data class LotDifference(
    val tradeUuid: Uuid,
    val tradeName: String,
    val kind: Kind,
    val detail: String,
) {
    /**
     * Hard kinds mark a real mismatch between stored and recomputed lots; the rest are only
     * recorded for inspection.
     */
    enum class Kind(val hard: Boolean) {
        LOTS_DIFFER(true),
        TOTALS_DIFFER(true),
        /** The stored system currency is not the currently active one. */
        STALE_SYSTEM_CURRENCY(true),
        SHORT_STOCK_LOT(false),
        SETTLEMENT_ON_ENTRY(false),
        ARCHIVED_WITH_OPEN_LOT(false),
        /** The same broker ident appears on more than one trade. */
        DUPLICATE_IDENT(true),
        /** Possibly a stock split. */
        SPLIT_SUSPECT(false),
    }
}
