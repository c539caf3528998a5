package com.weldenor.trading.lot.business.ai.fct.execution

import com.fasterxml.jackson.annotation.JsonPropertyDescription
import kotlinx.serialization.Serializable

/**
 * Anfrage Formular für das AI Delete Execution Function Interface
 */
@Serializable
data class DeleteExecutionAiFunctionRequest(
    @JsonPropertyDescription("UUID der Ausführung, die gelöscht werden soll")
    val uuidExecution: String
)
