package com.weldenor.trading.lot.relayclient.model

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Dry-run view of what the system-managed grid would build for one equity
 * symbol at [asOf].
 *
 * [actions] are the cells the grid engine would open; empty by default.
 * [message] optionally carries a human-readable note.
 */
@Serializable
data class EquityGrowthSystemPreview(
    val actions: List<EquityGrowthSystemPreviewAction> = emptyList(),
    val message: String? = null,
    val asOf: Instant,
)
