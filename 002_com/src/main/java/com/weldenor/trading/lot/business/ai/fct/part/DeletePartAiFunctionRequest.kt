package com.weldenor.trading.lot.business.ai.fct.part

import kotlinx.serialization.Serializable

/**
 * uuidStep carries a numeric step id as text and is parsed with toLong().
 */
@Serializable
data class DeletePartAiFunctionRequest(val uuidStep: String)
