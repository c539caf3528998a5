package com.weldenor.trading.ib.tws.contract.cache.serializer

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Private to this file, so nothing outside it can construct or serialize this shape directly.
 */
@Serializable
private data class CachedOptionParams(
    val requestId: Int,
    val exchange: String,
    val underlyingConId: Int,
    val tradingClass: String,
    val multiplier: String,
    val expirations: List<LocalDate>,
    val strikes: List<String>,
)
