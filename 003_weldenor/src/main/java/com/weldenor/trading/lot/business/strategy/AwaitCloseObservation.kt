package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderState

/**
 * Wartet, bis die Close-Order einen Ausgang hat.
 */
private suspend fun awaitCloseObservation(
    run: SmartEntryEquitiesStrategy.CloseRun,
    initial: OrderState,
) = run.orders.awaitObserved(initial) { closeOrderOutcome(it) != null }
