/*
 * Models one position for JSON via kotlinx.serialization; only amount is required, and the other
 * fields become null when their keys are missing.
 */
package com.weldenor.trading.lot.egs.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Position(
    val amount: Double,
    @SerialName("strategy_id")
    val strategyId: Int? = null,
    val name: String? = null,
    val currency: String? = null,
    @SerialName("secType")
    val secType: String? = null,
    val price: Double? = null,
    @SerialName("idealpercentage")
    val idealPercentage: Double? = null,
    @SerialName("signalprice")
    val signalPrice: Double? = null
) {
    /**
     * The empty companion lets extension functions be called on Position itself.
     */
    companion object
}
