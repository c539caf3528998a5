/*
 * Serializable request that names, by its uuidTrade, the trade to delete.
 */
package com.weldenor.trading.lot.business.ai.fct.trade

import kotlinx.serialization.Serializable

@Serializable
data class DeleteTradeAiFunctionRequest(
    val uuidTrade: String
)
