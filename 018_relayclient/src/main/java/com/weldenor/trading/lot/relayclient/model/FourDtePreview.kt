package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable
import kotlin.time.Instant

// ---------------------------------------------------------------------------
// 4 DTE preview
// ---------------------------------------------------------------------------

@Serializable
data class FourDtePreview(
    val contract: String? = null,
    val orders: List<String> = emptyList(),
    val message: String? = null,
    val asOf: Instant,
)
