/*
 * Serializable request payload holding the UUID string of the strategy to delete.
 */
package com.weldenor.trading.lot.business.ai.fct.strategy

import kotlinx.serialization.Serializable

@Serializable
data class DeleteStrategyAiFunctionRequest(val uuidStrategy: String)
