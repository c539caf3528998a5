/*
 * Holds one position as a serializable record: a required amount plus optional identifying and
 * pricing fields.
 */
package com.weldenor.trading.lot.titan.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The strategyId field uses the serial name "strategy_id"; null defaults let those keys be missing
 * when decoding.
 */
@Serializable
data class Position(val amount: Double, @SerialName("strategy_id") val strategyId: Int? = null, val name: String? = null, val currency: String? = null, val secType: String? = null, val price: Double? = null)
