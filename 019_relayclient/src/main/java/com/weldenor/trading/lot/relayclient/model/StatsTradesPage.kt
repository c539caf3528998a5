package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/** A page of trades for a stats subscription. */
@Serializable
data class StatsTradesPage(
    val subscriptionId: String,
    val tradesRevision: String,
    val asOf: Long,
    val trades: List<StatsTradeRow> = emptyList(),
    val nextCursor: String? = null,
    val currency: String? = null,
    val pnlMasked: Boolean = false,
)
