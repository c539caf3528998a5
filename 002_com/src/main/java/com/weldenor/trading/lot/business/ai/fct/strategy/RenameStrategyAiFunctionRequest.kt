/*
 * Holds the strategy id and new caption decoded from the AI call's JSON.
 */
package com.weldenor.trading.lot.business.ai.fct.strategy

import kotlinx.serialization.Serializable

@Serializable
data class RenameStrategyAiFunctionRequest(
    val uuidStrategy: String,
    val caption: String,
)
