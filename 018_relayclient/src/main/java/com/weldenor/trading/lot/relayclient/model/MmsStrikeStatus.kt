/*
 * Serializable per-symbol quote: bid and ask may be null, and valid defaults to true.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class MmsStrikeStatus(
    val symbol: String,
    val bid: Decimal? = null,
    val ask: Decimal? = null,
    val valid: Boolean = true
)
