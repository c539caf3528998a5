package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.BidAsk
import com.weldenor.trading.common.contract.Contract
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.desk.Desk

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription

/**
 * NotFound carries no broker id. Such a state cannot be matched against change events.
 */
private val OrderState.brokerIdOrNull: String?
    get() = when (this) {
        is OrderState.NotTransmitted -> brokerId
        is OrderState.Active -> brokerId
        is OrderState.Rejected -> brokerId
        is OrderState.NotFound -> null
    }

/**
 * The states of the order behind [state] as this order manager reports them, starting with its
 * current state (read once the flow follows the events, so a state reached before the wait counts;
 * an order placed without transmit starts as not transmitted, whatever TWS reports of it staged);
 * an order that was never found has no states to follow.
 */
internal fun IOrderManager.stateFlow(state: OrderState): Flow<OrderState> {
    // With no broker id the flow is empty. first() on it, as in awaitStateChange with a NotFound
    // state, throws NoSuchElementException instead of waiting.
    val brokerId = state.brokerIdOrNull ?: return emptyFlow()
    return stateChanges
        .onSubscription { emit(if (state is OrderState.NotTransmitted) state else currentState(state)) }
        .filter { event -> event.brokerIdOrNull?.let { belongsTo(it, brokerId) } == true }
}

/** Suspends until the order behind [active] reaches a terminal state and returns that state. */
internal suspend fun IOrderManager.awaitTerminal(active: OrderState.Active): OrderState =
    stateFlow(active).first { it.isTerminal() }

/** Property form of [OrderState.isTerminal], as the strategies read it. */
internal val OrderState.isTerminal: Boolean get() = isTerminal()

/** The live bid/ask of [contract] (single option or combo) on this desk's market. */
internal fun Desk.quotes(contract: Contract): Flow<BidAsk> = prices.getBidAskFlow(contract)
