/*
 * Models a stats response as one of three shapes, picked during JSON decoding by the value of its
 * "view" field.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * The "view" value selects the subtype: "overview", "strategy" or "trade".
 */
@Serializable
@JsonClassDiscriminator("view")
sealed interface StatsPayload {
    /**
     * A missing strategies key decodes as an empty list.
     */
    @Serializable
    @SerialName("overview")
    data class Overview(
        val metrics: StatsMetrics,
        val strategies: List<StatsStrategyRow> = emptyList(),
    ) : StatsPayload

    /**
     * Both fields have no default, so decoding fails if either is absent.
     */
    @Serializable
    @SerialName("strategy")
    data class Strategy(
        val metrics: StatsMetrics,
        val tradesRevision: String,
    ) : StatsPayload

    /** Per-trade scope. Both P&L values are optional and may be null. */
    @Serializable
    @SerialName("trade")
    data class Trade(
        val dailyPnl: Decimal? = null,
        val unrealizedPnl: Decimal? = null,
        val isOpen: Boolean = true,
    ) : StatsPayload
}
