package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.IOrderManager

/**
 * Resumes once the observed state is terminal, not only when the order is cancelled.
 */
private suspend fun awaitCancelObservation(
    orders: IOrderManager,
    c: PlannedCancel,
) = awaitObserved(orders, c.state) { it.isTerminal }
