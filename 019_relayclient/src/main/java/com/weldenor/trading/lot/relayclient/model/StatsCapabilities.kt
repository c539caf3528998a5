/*
 * Serializable record of stats options; any field missing from the input keeps its default, such
 * as an empty versions list.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class StatsCapabilities(
    val versions: List<Int> = emptyList(),
    val calculationProfiles: List<String> = emptyList(),
    val leaseSeconds: Int = 60,
    val renewAfterSeconds: Int = 20,
    val maxPageSize: Int = 50,
    val supportsAccountFilter: Boolean = false,
) {
    /**
     * Has no backing field, so it is not serialized; true only when versions contains 1, so an
     * empty list gives false.
     */
    val supportsV1: Boolean
        get() = 1 in versions
}
