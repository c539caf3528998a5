/*
 * Serializable argument that carries the id of the step to delete.
 */
package com.weldenor.trading.lot.business.ai.fct.step

import kotlinx.serialization.Serializable

@Serializable
data class DeleteStepAiFunctionRequest(
    val uuidStep: String
)
