/*
 * Serializable trade part with its own text id plus the full nested TradeAI.
 */
package com.weldenor.trading.lot.business.ai.entity

import kotlinx.serialization.Serializable

@Serializable
data class TradePartAi(val uuid:String,val trade : TradeAI) {


}
