/*
 * Supplies transition statistics: today's count keyed by cIdPub and strategy, and the strategy's
 * last transition time.
 */
package com.weldenor.trading.lot.relayclient.desktop

import com.weldenor.trading.lot.relayclient.model.StrategyId
import kotlin.time.Instant

interface StrategyStatsProvider {
    suspend fun transitionsToday(cIdPub: ByteArray, id: StrategyId): Int

    suspend fun lastTransitionAt(id: StrategyId): Instant?
}
