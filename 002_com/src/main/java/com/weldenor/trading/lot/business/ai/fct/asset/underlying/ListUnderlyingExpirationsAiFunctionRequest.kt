/*
 * Serializable request holding the underlying symbol that the expirations function decodes.
 */
package com.weldenor.trading.lot.business.ai.fct.asset.underlying

import kotlinx.serialization.Serializable

@Serializable
data class ListUnderlyingExpirationsAiFunctionRequest(
    val symbol: String,
)
