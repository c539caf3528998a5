package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Per-trade P&L snapshot: the trade's positions plus the nullable
 * [Decimal] P&L figures derived for it.
 */
@Serializable
data class TradePnlWire(
    val tradeId: String,
    val name: String,
    val strategyIdent: String?,
    val strategyName: String,
    val account: String,
    val positions: List<PositionWire> = emptyList(),
    /** Defaults to the symbol of each entry in [positions], in order. */
    val symbols: List<String> = positions.map { it.symbol },
    val realizedPnl: Decimal? = null,
    val settlement: Decimal? = null,
    val unrealizedPnl: Decimal? = null,
    val dailyPnl: Decimal? = null,
    val commission: Decimal? = null,
    val netPnl: Decimal? = null,
    val priceSource: PriceSourceWire,
    val dailyAvailable: Boolean,
    val priorCloseDay: String? = null,
    val state: String,
)
