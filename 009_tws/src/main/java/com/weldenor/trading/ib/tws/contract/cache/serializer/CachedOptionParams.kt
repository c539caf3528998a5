package com.weldenor.trading.ib.tws.contract.cache.serializer

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Internal to the module; only the cache serializers construct or serialize this shape.
 */
@Serializable
internal data class CachedOptionParams(
    val requestId: Int,
    val exchange: String,
    val underlyingConId: Int,
    val tradingClass: String,
    val multiplier: String,
    val expirations: List<LocalDate>,
    val strikes: List<String>,
)
