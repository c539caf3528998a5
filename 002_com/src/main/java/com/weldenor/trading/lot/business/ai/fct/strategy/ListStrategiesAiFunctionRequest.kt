/*
 * Request flag: when true, archived strategies are left out of the listing.
 */
package com.weldenor.trading.lot.business.ai.fct.strategy

import kotlinx.serialization.Serializable

@Serializable
data class ListStrategiesAiFunctionRequest(val onlyNotArchived: Boolean)
