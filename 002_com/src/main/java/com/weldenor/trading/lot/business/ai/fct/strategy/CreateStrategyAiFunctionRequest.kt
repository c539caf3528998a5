/*
 * Carries the single bezeichnung value that create_strategy passes to CreateStrategyCmd.
 */
package com.weldenor.trading.lot.business.ai.fct.strategy

import kotlinx.serialization.Serializable

@Serializable
data class CreateStrategyAiFunctionRequest(
    val bezeichnung: String
)
