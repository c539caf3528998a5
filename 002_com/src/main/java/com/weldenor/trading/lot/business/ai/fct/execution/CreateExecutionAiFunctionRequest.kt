package com.weldenor.trading.lot.business.ai.fct.execution

import kotlinx.serialization.Serializable

/**
 * Anfrage Formular für das AI Create Execution Function Interface
 */
@Serializable
data class CreateExecutionAiFunctionRequest(
    val uuiTrade: String,
    val uuidStep: String?,
    val uuidPart: String?,
    val symbol: String,
    val size: String
)
