package com.weldenor.trading.lot.business.pnl.service

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * One [PnlEngine.Prepared.tick] recompute per emitted price map.
 */
internal fun PnlEngine.Prepared.preparedResults(
    prices: Flow<Map<ContractId, Money>>,
): Flow<PnlResult> =
    prices.map { quotes -> tick(quotes) }
