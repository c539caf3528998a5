@file:JvmName("SmartEntryEquitiesStrategyKt")

package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.OrderState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import mu.KotlinLogging


/**
 * Follows the order's state flow and, on every emission, also reads its current state;
 * the current state is what is checked against [until]. Along the way it tracks the
 * largest filled quantity seen and whether any fill state was observed.
 */
internal suspend fun IOrderManager.awaitObserved(
    state: OrderState,
    until: (OrderState) -> Boolean,
): CloseObservation {
    var maxFilled = XBigNum.ZERO
    var sawFill = false

    fun track(state: OrderState) {
        val f = filledQuantity(state)
        // Keeps the maximum, so a later smaller reading never lowers it.
        if (f > maxFilled) maxFilled = f
        if (isFillState(state)) sawFill = true
    }

    // Both the emitted and the current state are tracked, so a fill seen in either counts; first
    // throws if the flow ends before until matches.
    val observed = stateFlow(state)
        .map { track(it); currentState(state).also { cur -> track(cur) } }
        .first(until)
    return CloseObservation(observed, maxFilled, sawFill)
}
