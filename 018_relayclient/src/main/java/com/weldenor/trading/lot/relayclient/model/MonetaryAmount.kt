/*
 * Serializable amount whose currency is optional and null when omitted.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class MonetaryAmount(
    val value: Decimal,
    val currency: String? = null
)
