/*
 * Holds serializable arguments for a paged trades-stats request and rejects invalid values when
 * constructed.
 */
package com.weldenor.trading.lot.relayclient.model

import kotlinx.serialization.Serializable

@Serializable
data class StatsTradesArgs(
    val subscriptionId: String,
    val tradesRevision: String,
    val cursor: String? = null,
    val pageSize: Int = 50
) {
    /**
     * Each failed require throws IllegalArgumentException, so a null cursor passes but a blank
     * one, or a pageSize outside 1..100, fails.
     */
    init {
        require(subscriptionId.isNotBlank())
        require(tradesRevision.isNotBlank())
        require(cursor == null || cursor.isNotBlank())
        require(pageSize in 1..100)
    }
}
