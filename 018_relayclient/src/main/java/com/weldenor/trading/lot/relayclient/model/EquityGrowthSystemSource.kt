package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Which source is reporting a given order.
 */
@Serializable
public enum class EquityGrowthSystemSource {
    /** TWS-managed system. */
    TWS,

    /** DB-strategy logic. */
    DB_STRATEGY,
}
