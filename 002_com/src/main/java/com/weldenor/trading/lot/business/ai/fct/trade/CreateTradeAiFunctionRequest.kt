/*
 * Holds the strategy id as a string, decoded from the function input by aiSerializer.
 */
package com.weldenor.trading.lot.business.ai.fct.trade

import kotlinx.serialization.Serializable

@Serializable
data class CreateTradeAiFunctionRequest(
    val uuidStrategy: String,
)
