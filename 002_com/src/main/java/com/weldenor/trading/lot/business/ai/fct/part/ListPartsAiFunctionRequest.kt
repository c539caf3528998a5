/*
 * Holds the trade id, which ListPartsAiFunction.execute parses as a Long.
 */
package com.weldenor.trading.lot.business.ai.fct.part

import kotlinx.serialization.Serializable

@Serializable
data class ListPartsAiFunctionRequest(
    val uuiTrade: String // UUID eines Trades
)
