package com.weldenor.trading.lot.business.ai.fct.asset.underlying

import kotlinx.serialization.Serializable

/**
 * Request DTO for listing the trading classes linked to a symbol's
 * underlying asset.
 */
@Serializable
data class ListUnderlyingTradingClassesAiFunctionRequest(
    /** Symbol of the underlying asset. */
    val symbol: String,
)
