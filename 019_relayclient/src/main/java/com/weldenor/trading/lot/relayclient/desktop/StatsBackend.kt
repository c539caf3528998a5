package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relayclient.model.StatsQuery
import kotlinx.coroutines.flow.Flow

interface StatsBackend {
    /**
     * Names of calculation profiles this backend offers.
     */
    val calculationProfiles: List<String>

    /** Whether the backend filters by account; false unless overridden. */
    val supportsAccountFilter: Boolean get() = false

    /** Validate the query without executing it. */
    fun validate(query: StatsQuery)

    /**
     * Returns a stream of views rather than one result, so a single query can emit updated
     * statistics over time.
     */
    fun observe(query: StatsQuery): Flow<StatsView>
}
