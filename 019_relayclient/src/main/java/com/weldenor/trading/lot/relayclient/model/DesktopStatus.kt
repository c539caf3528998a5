/*
 * Holds a serializable snapshot of desktop status: a connection flag, per-account daily P&L and
 * net liquidation maps keyed by account string, strategy and trade P&L lists, and flags marking
 * values as masked, stale or incomplete.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a decoded payload may omit any field and that default is used.
 */
@Serializable
data class DesktopStatus(
    val twsConnected: Boolean = false,
    val currency: String? = null,
    val dailyPnlByAccount: Map<String, Decimal> = emptyMap(),
    val netLiquidationByAccount: Map<String, Decimal> = emptyMap(),
    val dailyPnlOriginalByAccount: Map<String, MonetaryAmount> = emptyMap(),
    val netLiquidationOriginalByAccount: Map<String, MonetaryAmount> = emptyMap(),
    val accountNames: Map<String, String> = emptyMap(),
    val netLiquidationMasked: Boolean = false,
    val dailyPnlMasked: Boolean = false,
    val strategyPnl: List<StrategyPnlWire> = emptyList(),
    val tradePnl: List<TradePnlWire> = emptyList(),
    val tradingDay: String? = null,
    val pnlStale: Boolean = false,
    val pnlIncomplete: Boolean = false,
    val channel: String? = null,
    val version: String? = null,
    val hideDisclaimer: Boolean = false,
)
