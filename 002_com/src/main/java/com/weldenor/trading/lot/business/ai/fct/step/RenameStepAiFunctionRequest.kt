/*
 * JSON payload naming the step id string and its new caption.
 */
package com.weldenor.trading.lot.business.ai.fct.step

import kotlinx.serialization.Serializable

@Serializable
data class RenameStepAiFunctionRequest(
    val uuidStep: String,
    val caption: String,
)
