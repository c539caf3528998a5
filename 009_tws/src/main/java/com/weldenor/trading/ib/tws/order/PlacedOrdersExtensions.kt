/*
 * Brings every placed order's broker state up to date from one TWS snapshot of open orders and
 * executions. The snapshot is indexed by permId, by orderId, and as executions grouped by permId.
 * Each order is then dispatched on its current state, and a new PlacedOrders is built from the
 * results.
 */
package com.weldenor.trading.ib.tws.order

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.PlacedOrders
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.api.command.AllOpenOrdersCommand
import com.weldenor.trading.ib.tws.api.type.Execution

/**
 * Refresh the broker state of all placed orders by querying TWS.
 * Returns a new [PlacedOrders] with updated [OrderState] variants.
 */
suspend fun PlacedOrders.refresh(con: TwsConnection): PlacedOrders {
  con.openOrders()
  val openOrders = con.allOpenOrders()
  val executions = con.getExecutions()
  // associateBy keeps the last item when two entries share a key, and groupBy keeps every
  // execution for a permId.
  val byPermId = openOrders.associateBy { it.openOrder.permId }
  val byOrderId = openOrders.associateBy { it.openOrder.orderId }
  val execByPermId = executions.groupBy { it.permId }

  // checkNotNull throws IllegalStateException for a trade with no state; Rejected and NotFound
  // states pass through unchanged.
  val refreshed = orders.associateWith { trade ->
    when (val s = checkNotNull(getState(trade))) {
      is OrderState.Active -> refreshActiveOrder(s, byPermId, execByPermId)
      is OrderState.NotTransmitted -> refreshNotTransmittedOrder(s, byOrderId)
      is OrderState.Rejected, is OrderState.NotFound -> s
    }
  }
  return PlacedOrders(refreshed)
}

private fun refreshActiveOrder(
  state: OrderState.Active,
  byPermId: Map<Int, AllOpenOrdersCommand.FlowItem>,
  execByPermId: Map<Int, List<Execution>>,
): OrderState {
  // The checks run in order: a live open order wins, then the execution with the largest cumQty,
  // then Cancelled. For example, executions with cumQty 40 and 100 yield Filled with 100, priced
  // at avgPrice or, when that is null, price.
  val permId = state.brokerId.twsPermId()

  // Live open order
  byPermId[permId]?.let { item ->
    val st = item.orderStatus
    return mapOrderStatus(
      brokerId = state.brokerId,
      accountId = item.openOrder.account,
      status = st.status,
      filled = st.filled,
      remaining = st.remaining,
      avgFillPrice = st.avgFillPrice,
    )
  }

  // Completed / filled (in execution history)
  execByPermId[permId]?.maxByOrNull { it.cumQty }?.let { exec ->
    return OrderState.Active.Filled(
      state.brokerId,
      exec.account,
      exec.avgPrice ?: exec.price,
      exec.cumQty,
    )
  }

  // Disappeared without trace → cancelled
  return OrderState.Active.Cancelled(state.brokerId, state.accountId)
}

/**
 * An order missing from byOrderId keeps its NotTransmitted state; a match throws if its orderId or
 * permId is null.
 */
private fun refreshNotTransmittedOrder(
  state: OrderState.NotTransmitted,
  byOrderId: Map<Int, AllOpenOrdersCommand.FlowItem>,
): OrderState =
  byOrderId[state.orderId]?.let { item ->
    val brokerId = twsBrokerId(checkNotNull(item.openOrder.orderId), checkNotNull(item.openOrder.permId))
    val st = item.orderStatus
    mapOrderStatus(brokerId, item.openOrder.account, st.status, st.filled, st.remaining, st.avgFillPrice)
  } ?: state
