/*
 * Holds one strategy's trade count and profit-and-loss figures as a record that
 * kotlinx.serialization can encode and decode.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Input may omit the four PnL amounts, which then decode as null; ident must be present but may be
 * null.
 */
@Serializable
public data class StrategyPnlWire(
    val ident: String?,
    val name: String,
    val dailyPnl: Decimal? = null,
    val realizedPnl: Decimal? = null,
    val unrealizedPnl: Decimal? = null,
    val netPnl: Decimal? = null,
    val tradeCount: Int,
    val dailyAvailable: Boolean,
)
