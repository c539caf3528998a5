/*
 * Serializable, immutable state for a stats screen: a phase, the latest stats update, trade rows
 * with paging flags, and an optional error code.
 */
package com.weldenor.trading.lot.relayclient.facade

import com.weldenor.trading.lot.relayclient.model.StatsTradeRow
import com.weldenor.trading.lot.relayclient.model.StatsUpdate
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so StatsScreenState() gives the "loading" phase with no snapshot, no
 * trades and hasMore false.
 */
@Serializable
data class StatsScreenState(
    val phase: String = "loading",
    val snapshot: StatsUpdate? = null,
    val trades: List<StatsTradeRow> = emptyList(),
    val tradesAsOf: Long? = null,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val errorCode: String? = null,
)
