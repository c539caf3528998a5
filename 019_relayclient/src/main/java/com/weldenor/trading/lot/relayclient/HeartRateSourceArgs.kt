/*
 * Serializable arguments naming a heart-rate source; the version defaults to 1 when absent.
 */
package com.weldenor.trading.lot.relayclient

import kotlinx.serialization.Serializable

@Serializable
data class HeartRateSourceArgs(
    val sourceId: String,
    val version: Int = 1,
)
