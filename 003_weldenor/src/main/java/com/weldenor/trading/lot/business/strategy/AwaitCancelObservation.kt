/*
 * Suspends until the order manager observes the planned cancel's state as terminal.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.IOrderManager

internal suspend fun cancelPlanned(
    orders: IOrderManager,
    c: PlannedCancel,
) = orders.awaitObserved(c.state) { it.isTerminal }
