package com.weldenor.trading.lot.business.ai.fct.part

import kotlinx.serialization.Serializable

/**
 * uuidStep carries the part's uuid as text (as list_parts gives it) and is parsed with Uuid.parse().
 */
@Serializable
data class DeletePartAiFunctionRequest(val uuidStep: String)
