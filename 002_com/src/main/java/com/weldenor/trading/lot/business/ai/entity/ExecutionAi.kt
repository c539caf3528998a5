/*
 * Serializable record of one execution, keyed in JSON by the German serial names; step and part
 * default to null and may be omitted.
 */
package com.weldenor.trading.lot.business.ai.entity

import com.weldenor.trading.common.bignum.XBigNum
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializing size needs a contextual XBigNum serializer registered at runtime.
 */
@Serializable
data class ExecutionAi(
    @SerialName("UUID der Ausführung")
    val uuid: String,
    @SerialName("Trade")
    val trade: TradeAI,
    @SerialName("Adjustierung")
    val step: StepAi? = null,
    @SerialName("Teil")
    val part: TradePartAi? = null,
    @SerialName("Symbol")
    val symbol: String,
    @SerialName("Anzahl")
    @Contextual
    val size: XBigNum
)
