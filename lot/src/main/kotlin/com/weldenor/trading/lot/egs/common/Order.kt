package com.weldenor.trading.lot.egs.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An order of a folio. Amount and order type ("LMT" or "MKT") are required; SerialName maps the
 * snake-case or lowercase wire keys, as in [Position].
 */
@Serializable
data class Order(
    val amount: Double,
    @SerialName("ordertype")
    val orderType: String,
    @SerialName("strategy_id")
    val strategyId: Int? = null,
    val limitPrice: Double? = null,
    @SerialName("idealpercentage")
    val idealPercentage: Double? = null,
    @SerialName("lastprice")
    val lastPrice: Double? = null,
)
