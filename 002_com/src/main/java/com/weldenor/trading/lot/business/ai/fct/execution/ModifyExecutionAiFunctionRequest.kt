/*
 * Holds the arguments of modify_execution as decoded from JSON; uuidExecution is text that execute
 * converts to a Long id.
 */
package com.weldenor.trading.lot.business.ai.fct.execution

import kotlinx.serialization.Serializable

@Serializable
data class ModifyExecutionAiFunctionRequest(val uuidExecution: String,
                                            val size: String
                                            )
