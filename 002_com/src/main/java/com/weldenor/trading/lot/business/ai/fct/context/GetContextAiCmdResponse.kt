/*
 * Bundles the strategy, trade, step and trade-part entities of a context; each field is nullable,
 * so any of them may be absent.
 */
package com.weldenor.trading.lot.business.ai.fct.context

import com.weldenor.trading.lot.business.ai.entity.StepAi
import com.weldenor.trading.lot.business.ai.entity.StrategyAi
import com.weldenor.trading.lot.business.ai.entity.TradeAI
import com.weldenor.trading.lot.business.ai.entity.TradePartAi

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization needs every nested entity type to be serializable too.
 */
@Serializable
data class GetContextAiCmdResponse(
    val uuidStrategie: StrategyAi?,
    val uuidTrade: TradeAI?,
    val uuidStep: StepAi?,
    val uuidPart: TradePartAi?,
)
