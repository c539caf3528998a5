/*
 * Serializable result pairing a symbol with its state and optional detail text.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Input without detail decodes with detail null.
 */
@Serializable
data class EquityGrowthSystemResult(
    val symbol: String,
    val state: EquityGrowthSystemResultState,
    val detail: String? = null,
)
