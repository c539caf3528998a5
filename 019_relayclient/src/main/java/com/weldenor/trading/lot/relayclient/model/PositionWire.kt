/*
 * Holds one position as a kotlinx-serializable value with three required fields.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * The four nullable fields default to null, so decoded input may omit them.
 */
@Serializable
public data class PositionWire(
    val symbol: String,
    val quantity: Decimal,
    val multiplier: Decimal? = null,
    val avgEntryPrice: Decimal? = null,
    val marketPrice: Decimal? = null,
    val priceAt: Long? = null,
    val priceSource: PriceSourceWire,
    )
