/*
 * Pairs an integer quantity with a contract as one serializable leg.
 */
package com.weldenor.trading.common.contract

import kotlinx.serialization.Serializable

@Serializable
data class Leg(
    val quantity: Int,
    val contract: Contract
)
