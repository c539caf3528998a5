package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Stats period; wire values `today | week | month | year | all`.
 */

@Serializable
enum class StatsPeriod {
    /**
     * Wire names come from SerialName, so renaming a constant leaves the encoding unchanged.
     */
    @SerialName("today")
    TODAY,

    @SerialName("week")
    WEEK,

    @SerialName("month")
    MONTH,

    @SerialName("year")
    YEAR,

    @SerialName("all")
    ALL,
}
