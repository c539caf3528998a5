/*
 * Closes one equity trade for a strategy that publishes progress through a state flow and an
 * alerts channel. It first cancels the open stop orders whose orderRef belongs to the trade. If a
 * position remains, it records an opposing market order with CreateTradeAndOrderCmd and then
 * places it. It then follows the order's state until one of the handled outcomes sets the final
 * status. Any exception sets Error and is rethrown, and the finally block turns a status still at
 * Running into Idle.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.bignum.XBigNum
import com.weldenor.trading.common.contract.AlgoStrategy
import com.weldenor.trading.common.contract.ContractManager
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTextFormat
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.Stock
import com.weldenor.trading.common.randomStringByKotlinRandom
import com.weldenor.trading.lot.business.cmd.CreateTradeAndOrderCmd
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.strategy.state.EquityMessage
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlinx.coroutines.flow.update

/**
 * Closes a trade: cancels its open stop orders and, if a position remains,
 * places an opposing market order and follows its state until it settles.
 */
suspend fun AktienVwapStrategy.closeTrade(
    trade: TradeDB,
    position: XBigNum,
    stock: Stock,
    accountId: String,
    transmit: Boolean
) {
    watchJob?.cancel()
    // The whole state is replaced here rather than copied, so any earlier status or message is
    // dropped and the status starts at Running.
    state.update { SimpleStrategyState(StrategyStatus.Running, EquityMessage.ClosingTrade(stock.symbol)) }
    try {
        // Cancel open stop orders belonging to this trade
        state.update { it.copy(message = EquityMessage.CancellingStopOrders) }
        // Stops are matched by membership of their orderRef in this set of the trade's order
        // idents.
        val tradeRefs = trade.orders.map { it.ident }.toSet()
        val orderSnapshot = ContractManager.orders.fetchOpen().second
        val stopOrders = orderSnapshot.active
            .filter { (order, _) ->
                order.orderRef in tradeRefs && order.orderType is OrderType.Stop
            }
        // stopOrders.size is reported later in both success messages and counts the stops matched
        // here.
        stopOrders.values.forEach { (it as OrderState.Active).cancel() }

        // With a zero position the status becomes Success, so the finally block leaves it as it
        // is.
        if (position == XBigNum.ZERO) {
            state.update { it.copy(
                status  = StrategyStatus.Success,
                message = EquityMessage.NoOpenPositionStopsCancelled(stopOrders.size)
            ) }
            return
        }

        // The same random reference goes into the persisted order text and into the placed order,
        // which links the two.
        val orderRef   = randomStringByKotlinRandom(32)
        // Negating the position gives the opposing side, so a long position of 100 sends -100 and
        // a short position of -50 sends +50.
        val closeOrder = Order(
            contract  = stock,
            quantity  = -position,
            orderType = OrderType.Market,
            exchange  = "SMART",
            algoStrategy = AlgoStrategy.Adaptive(AlgoStrategy.Adaptive.Priority.URGENT),
            orderRef  = orderRef
        )
        // The order is recorded before it is placed. The strategy lambda uses !!, so a null
        // trade.strategy throws if that lambda is called, and the catch below handles it.
        CreateTradeAndOrderCmd(
            { trade.strategy!! },
            { trade },
            arrayOf(orderRef to OrderTextFormat.format(closeOrder)),
            accountId
        ).execute()

        // Place the close order as a single order tree and follow its state until it settles
        state.update { it.copy(message = EquityMessage.PlacingCloseOrder) }
        var closeState = OrderTree.Single(closeOrder).place(accountId, transmit).getState(closeOrder)
        while (true) {
            // Each terminal state, and a missing state, updates the status and returns; any other
            // state is replaced by its currentState() and checked again, so the loop ends only when the
            // order reaches one of the handled states.
            when (val os = closeState) {
                is OrderState.Rejected -> {
                    state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.OrderRejected(OrderLabel.CLOSE, os.reason)) }
                    alerts.tryEmit(StrategyAlert.ProtectionInactive(OrderLabel.CLOSE, OrderEvent.REJECTED, os.reason)); return
                }
                is OrderState.NotTransmitted -> {
                    // When transmit is false the order is not sent, and this counts as Success
                    // with a message that manual confirmation is needed.
                    state.update { it.copy(status = StrategyStatus.Success, message = EquityMessage.CloseOrderTransmittedManualConfirm) }; return
                }
                is OrderState.NotFound -> {
                    state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.OrderNotFound(OrderLabel.CLOSE)) }; return
                }
                is OrderState.Cancelled -> {
                    state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.OrderCancelled(OrderLabel.CLOSE)) }; return
                }
                is OrderState.Filled -> {
                    state.update { it.copy(status = StrategyStatus.Success, message = EquityMessage.TradeClosed(stock.symbol, stopOrders.size)) }; return
                }
                // A null state, whether from getState or from currentState, is reported the same
                // way as NotFound.
                null -> {
                    state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.OrderNotFound(OrderLabel.CLOSE)) }; return
                }
                else -> closeState = os?.currentState()
            }
        }

    } catch (e: Exception) {
        state.update { it.copy(status = StrategyStatus.Error, message = EquityMessage.CloseTradeFailed) }
        // Rethrowing lets the caller see the failure, and the Error status keeps the finally block
        // from resetting it.
        throw e
    } finally {
        // Only a status still at Running is reset, so a Success or Error result stays visible to
        // observers.
        if (state.value.status == StrategyStatus.Running) {
            state.update { it.copy(status = StrategyStatus.Idle) }
        }
    }
}
