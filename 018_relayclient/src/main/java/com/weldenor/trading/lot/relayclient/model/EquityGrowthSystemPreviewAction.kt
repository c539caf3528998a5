/*
 * Serializable record of one preview action, with size and limit kept as strings.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without highlight, which then becomes false.
 */
@Serializable
data class EquityGrowthSystemPreviewAction(
    val id: String,
    val symbol: String,
    val kind: String,
    val size: String,
    val limit: String,
    val statusLabel: String,
    val highlight: Boolean = false,
)
