package com.weldenor.trading.ib.tws.contract.cache.serializer

import kotlinx.serialization.Serializable

/**
 * A serializable snapshot of contract description data.
 */
@Serializable
internal data class CachedContractDescription(
    val conId: Int,
    val symbol: String?,
    val secType: String,
    val primaryExchange: String?,
    val currency: String?,
    val derivativeSecTypes: List<String>,
    val description: String?,
    val issuerId: String?,
)
