/*
 * Runs periodPnlFlow for each incoming triple of revisions, currency and bounds. transformLatest
 * cancels the flow for the previous triple when a new one arrives, so only the latest triple's
 * views reach collectors.
 */
package com.weldenor.trading.lot.business.pnl.service.period

import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest

@OptIn(ExperimentalCoroutinesApi::class)
internal fun Flow<Triple<PeriodPnlEngine.Revisions, String, PnlPeriodBounds>>
    .periodResults(
        engine: PeriodPnlEngine,
        query: PnlQuery,
        symbols: MutableStateFlow<Set<String>>,
    ): Flow<PeriodPnlResult> = transformLatest { (rev, cur, bounds) ->
    emitAll(periodPnlFlow(engine, query, bounds, symbols, rev, cur))
}
