/*
 * Holds a serializable status snapshot for the opening-stock strategy, tagged "openingStock" so it
 * can be decoded through RemoteStrategyStatus, and adds market tide and trades.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be left out of incoming payloads.
 */
@Serializable
@SerialName("openingStock")
data class OpeningStockStatus(
    override val phase: StrategyPhase,
    override val activeParams: StrategyParams? = null,
    override val since: Instant? = null,
    override val message: String? = null,
    override val messageText: RemoteText? = null,
    val marketTide: Double? = null,
    val trades: List<RemoteStockTrade> = emptyList(),
) : RemoteStrategyStatus {
    /**
     * Has no backing field, so it is never serialized and always returns
     * OPENING_STOCK_STRATEGY_ID.
     */
    override val strategyId: StrategyId
        get() = OPENING_STOCK_STRATEGY_ID
}
