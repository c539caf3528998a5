/*
 * Holds serializable data-quality flags and counts, all defaulting to false or zero.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoded input may leave any of them out.
 */
@Serializable
data class StatsQuality(
    val stale: Boolean = false,
    val incomplete: Boolean = false,
    val positionsWithoutPrice: Int = 0,
    val lotsWithoutFx: Int = 0,
    val missingPriorClose: Int = 0,
)
