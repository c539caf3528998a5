/*
 * Serializable request for listing trades; if onlyNotArchived is omitted, archived trades are
 * hidden.
 */
package com.weldenor.trading.lot.business.ai.fct.trade

import kotlinx.serialization.Serializable

@Serializable
data class ListTradesAiFunctionRequest(
    val onlyNotArchived: Boolean = true
)
