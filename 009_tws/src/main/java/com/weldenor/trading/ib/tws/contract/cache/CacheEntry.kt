/*
 * Serializable cache record holding a nullable value with last-access and refresh instants.
 */
package com.weldenor.trading.ib.tws.contract.cache

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CacheEntry<T>(
    val value: T?,
    val lastAccessAt: Instant,
    val refreshAt: Instant,
)
