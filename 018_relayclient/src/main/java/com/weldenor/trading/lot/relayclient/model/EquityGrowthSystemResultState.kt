package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

/**
 * Execution state of one of an Equity Growth System run's orders, as reported in
 * [EquityGrowthSystemStatus.results].
 */
@Serializable
public enum class EquityGrowthSystemResultState {
    /** Placed, but no live status has been observed yet. */
    PENDING,

    /** Live at the broker, waiting to fill. */
    WORKING,

    /** Fully executed. */
    FILLED,

    /** Cancelled before filling. */
    CANCELLED,

    /** Rejected before it ever worked. */
    REJECTED,

    /** Never transmitted to the broker. */
    NOT_TRANSMITTED,

    /** Could not be placed or tracked. */
    FAILED,
}
