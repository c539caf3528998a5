package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.IOrderManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Awaits all [toCancel] actions **concurrently**, one async job per planned cancel.
 */
internal suspend fun CoroutineScope.awaitCancels(
    toCancel: List<PlannedCancel>,
    orders: IOrderManager,
): List<CloseObservation> = toCancel.map { c -> async { cancelPlanned(orders, c) } }.awaitAll()
