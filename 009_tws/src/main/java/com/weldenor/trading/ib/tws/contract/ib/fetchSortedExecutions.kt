/*
 * Fetches executions for an optional account and start time, drops those whose security type is
 * BAG, and returns the rest sorted newest first by execution time.
 */
package com.weldenor.trading.ib.tws.contract.ib

import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.type.Execution as TwsExecution
import kotlin.time.Instant

internal suspend fun TwsConnection.fetchSortedExecutions(
    accountId: String?,
    startingFromTime: Instant?,
): List<TwsExecution> {
    val twsExecutions = getExecutions(
        account = accountId,
        startingFromTime = startingFromTime,
    ).filter { it.excecution.secType != "BAG" }

    return twsExecutions.sortedByDescending {
        it.excecution.time
    }
}
