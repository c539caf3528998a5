/*
 * Holds a serializable snapshot of desktop status: a connection flag, an optional currency,
 * per-account daily PnL and net liquidation maps, and a masking flag.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key yields false, null or an empty
 * map.
 */
@Serializable
data class DesktopStatus(
    val twsConnected: Boolean = false,
    val currency: String? = null,
    val dailyPnlByAccount: Map<String, Decimal> = emptyMap(),
    val netLiquidationByAccount: Map<String, Decimal> = emptyMap(),
    val dailyPnlOriginalByAccount: Map<String, MonetaryAmount> = emptyMap(),
    val netLiquidationOriginalByAccount: Map<String, MonetaryAmount> = emptyMap(),
    val netLiquidationMasked: Boolean = false,
)
