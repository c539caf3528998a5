/*
 * Packs an execution list and a currency string into a pair without changing either.
 */
package com.weldenor.trading.lot.business.pnl

import com.weldenor.trading.lot.business.entity.ExecutionDB

internal class ObservePnlPairing {
    suspend operator fun invoke(execs: List<ExecutionDB>, curr: String): Pair<List<ExecutionDB>, String> =
        execs to curr
}
