/*
 * Two suspend helpers for a bracket strategy that look up an order's tracked state and turn it
 * into status reports, alerts and results. awaitEntryFill suspends on the order manager's state
 * flow until the entry order stops changing, then gives Ok only for a fill. checkProtectionOrder
 * does not wait: it reads a protective order's current state once and may replace it at a new
 * price. isNotAnError lets callers tell the not-transmitted result apart from real failures.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Err
import com.weldenor.trading.common.Ok
import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.TrackedOrders
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first

suspend fun awaitEntryFill(
    orderManager: IOrderManager,
    placeOrders: TrackedOrders,
    entryOrder: Order,
    report: (StrategyStatus, StrategyMessage) -> Unit,
    alerts: MutableSharedFlow<StrategyAlert>,
): Outcome<OrderState.Filled, StrategyMessage> {
    // A missing or NotFound entry returns at once; otherwise this suspends until the first state
    // that is terminal or NotTransmitted.
    val entryState = when (val state = placeOrders.getState(entryOrder)) {
        null,
        is OrderState.NotFound -> return Err(StrategyMessage.OrderNotFound(OrderLabel.ENTRY))
        else -> state
    }.let { placedEntryState ->
        orderManager.stateFlow(placedEntryState).first { it.isTerminal || it is OrderState.NotTransmitted }
    }

    // Only Filled succeeds; any other state that ended the wait becomes an Err labelled ENTRY.
    return when (entryState) {
        is OrderState.Filled -> Ok(entryState)
        is OrderState.Rejected -> {
            // If the flow cannot take the alert without suspending, tryEmit drops it.
            alerts.tryEmit(StrategyAlert.EntryFailed(OrderEvent.REJECTED, entryState.reason))
            Err(StrategyMessage.OrderRejected(OrderLabel.ENTRY, entryState.reason))
        }
        is OrderState.NotTransmitted -> {
            // This case is reported as Success yet returned as Err, so callers stop here without
            // treating it as a failure.
            val message = StrategyMessage.OrderTransmitted(true)
            report(StrategyStatus.Success, message)
            Err(message)
        }
        is OrderState.Cancelled -> Err(StrategyMessage.OrderCancelled(OrderLabel.ENTRY))
        else -> Err(StrategyMessage.OrderNotFound(OrderLabel.ENTRY))
    }
}

/**
 * Matches the Err that awaitEntryFill returns for a NotTransmitted entry.
 */
fun StrategyMessage.isNotAnError() = this is StrategyMessage.OrderTransmitted

suspend fun checkProtectionOrder(
    orderManager: IOrderManager,
    placeOrders: TrackedOrders,
    order: Order,
    label: OrderLabel,
    report: (StrategyStatus?, StrategyMessage?) -> Unit,
    alerts: MutableSharedFlow<StrategyAlert>,
    inactiveAlert: (OrderEvent, String?) -> StrategyAlert,
    placedPrice: Double? = null,
    newPrice: Double? = null,
    readjusted: ((Double) -> Order)? = null,
    readjustedMessage: StrategyMessage? = null,
    noAdjustmentMessage: StrategyMessage? = null,
) {
    // Cancelled and rejected orders report Error and raise an inactive alert; a missing order
    // reports Error only.
    when (val orderState = placeOrders.getState(order)) {
        is OrderState.Cancelled -> {
            report(StrategyStatus.Error, StrategyMessage.OrderCancelled(label))
            alerts.tryEmit(inactiveAlert(OrderEvent.CANCELLED, null))
            return
        }
        is OrderState.Rejected -> {
            report(StrategyStatus.Error, StrategyMessage.OrderRejected(label, orderState.reason))
            alerts.tryEmit(inactiveAlert(OrderEvent.REJECTED, orderState.reason))
            return
        }
        null, is OrderState.NotFound -> {
            report(StrategyStatus.Error, StrategyMessage.OrderNotFound(label))
            return
        }
        is OrderState.Active -> {
            // The order is replaced when readjusted and newPrice are given and newPrice differs
            // from placedPrice; for example, 100.0 to 101.5 replaces it with readjusted(101.5). A
            // null placedPrice also counts as different.
            if (orderState !is OrderState.Filled && readjusted != null && newPrice != null && placedPrice != newPrice) {
                orderManager.replace(orderState, readjusted(newPrice))
                report(StrategyStatus.Running, readjustedMessage)
                return
            }
            // With no replacement, the message is reported with a null status, and only if one was
            // given.
            if (noAdjustmentMessage != null) {
                report(null, noAdjustmentMessage)
            }
        }
        else -> {
            if (noAdjustmentMessage != null) {
                report(null, noAdjustmentMessage)
            }
        }
    }
}
