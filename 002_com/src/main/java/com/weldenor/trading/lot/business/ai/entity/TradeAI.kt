/*
 * Serializable trade record with a text id, its StrategyAi and an archived flag.
 */
package com.weldenor.trading.lot.business.ai.entity

import kotlinx.serialization.Serializable

@Serializable
data class TradeAI(val uuid: String,val strategy : StrategyAi,val archiviert : Boolean){

}
