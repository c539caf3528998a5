/*
 * Serializable pairing of a step's id, as a string, with its converted trade.
 */
package com.weldenor.trading.lot.business.ai.entity

import kotlinx.serialization.Serializable

@Serializable
data class StepAi(
    val uuid: String,
    val trade: TradeAI,
)
