/*
 * Starts a PnlService observation for each query, paired with the currency flow, and stores every
 * emitted result in the controller through ResultsCollector.
 */
package com.weldenor.trading.lot.app.view.trades

import com.weldenor.trading.lot.business.pnl.service.PnlQuery
import com.weldenor.trading.lot.business.pnl.service.PnlService

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

// Each new query cancels the observation of the previous one.
internal suspend fun collectQueries(
    queryFlow: Flow<PnlQuery>,
    currencyFlow: StateFlow<String>,
    controller: TradesPaneController,
) {
    queryFlow.collectLatest { query ->
        coroutineScope {
            // observe needs a CoroutineScope receiver, and coroutineScope supplies one tied to
            // this query's block, so its child coroutines are cancelled along with it.
            PnlService.run { this@coroutineScope.observe(query, currencyFlow) }.collect(ResultsCollector(controller))
        }
    }
}
