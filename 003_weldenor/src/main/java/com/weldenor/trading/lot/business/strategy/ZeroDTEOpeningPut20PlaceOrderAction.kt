/*
 * Places an entry order and its stop-loss together as one order tree on TWS, then reports the
 * outcome through the strategy's shared state flow. When both orders come back active, the trade
 * is optionally saved. Without transmit, the action stops there with success, because the orders
 * await manual confirmation. Otherwise it polls the entry order for a fill for up to ten seconds,
 * uses the average fill price to recompute the stop price, and replaces the placed stop-loss
 * order. A non-active entry or stop-loss, a timeout or a missing fill price ends with an error
 * status and a German notice.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.toDouble
import com.weldenor.trading.common.contract.Order
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.OrderTree
import com.weldenor.trading.common.contract.OrderType
import com.weldenor.trading.common.contract.PriceIncrement
import com.weldenor.trading.ib.tws.api.TwsConnection
import com.weldenor.trading.ib.tws.order.place
import com.weldenor.trading.ib.tws.order.refresh
import com.weldenor.trading.ib.tws.order.replace
import com.weldenor.trading.lot.business.entity.TradeDB
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus

import io.ebean.DB

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.update

/**
 * Holds everything the caller prepared. The trade is saved only when saveTrade is set, and size,
 * sl and priceIncrement are used only to recompute the stop after a fill.
 */
internal class ZeroDTEOpeningPut20PlaceOrderAction(
    val orderTree: OrderTree.Single,
    val accountId: String,
    val transmit: Boolean,
    val entryOrder: Order,
    val scope: CoroutineScope,
    val stopLossOrder: Order,
    val saveTrade: Boolean,
    val trade: TradeDB,
    val strategy: ZeroDTEOpeningPut20Strategy,
    val size: Int,
    val sl: Double,
    val priceIncrement: PriceIncrement,
) {

    /**
     * Every path that returns normally finishes by setting a status of Success or Error on the
     * strategy state.
     */
    suspend operator fun invoke(tws: TwsConnection) {
        val placeResult = orderTree.place(tws, accountId, transmit)
        when (val placedEntryOrder = placeResult.getState(entryOrder)) {
            is OrderState.Active -> {
                // The stop-loss state is read only when the entry is active, so a rejected entry
                // skips this check entirely.
                val placedStopLossOrderState = placeResult.getState(stopLossOrder)
                when (val placedStopLossOrder = placedStopLossOrderState) {
                    is OrderState.Active -> {
                        // Saving happens before the transmit check, so the trade is stored even
                        // when the orders still wait for manual confirmation.
                        if(saveTrade)
                            DB.save(trade)

                        if(!transmit) {
                            strategy._state.update {
                                it.copy(
                                    status = StrategyStatus.Success,
                                    notice = "Order erfolgreich an TWS übertragen. Bitte manuell bestätigen."
                                )
                            }
                            return
                        }

                        // Only the notice changes here, so the status stays as it was while the
                        // fill is awaited.
                        strategy._state.update {
                            it.copy(
                                notice = "Order erfolgreich an TWS übertragen. Warten auf Ausführung für Readjustierung."
                            )
                        }

                        // Polls the entry order until it is filled or no longer active
                        val value = withTimeoutOrNull(10_000) {
                            // The loop starts from the placed state and keeps refreshing while the
                            // order is active but not filled. A non-active refresh stops the loop
                            // and yields null, as does the ten-second timeout.
                            var state: OrderState.Active = placedEntryOrder
                            while (
                                when(val s = state.refresh(tws)) {
                                    is OrderState.Active -> {
                                        state = s
                                        state !is OrderState.Active.Filled
                                    }
                                    else -> false
                                }
                            ) {
                                // With 500 ms between refreshes, at most about twenty refreshes
                                // fit into the 10_000 ms timeout.
                                delay(500)
                            }
                            (state as? OrderState.Active.Filled)?.avgFillPrice
                        }

                        if(value == null) {
                            strategy._state.update {
                                it.copy(
                                    status = StrategyStatus.Error(),
                                    notice = "Order konnte nicht readjustiert werden.",
                                )
                            }
                            return
                        }

                        // The copy keeps every field of the stop-loss order except its type. That
                        // type becomes a stop whose price is computed from the negated size, the
                        // fill price and sl, then rounded to the price increment.
                        val updatedStopLossOrder = stopLossOrder.copy(
                            orderType = OrderType.Stop(
                                priceIncrement.round(
                                    priceRelativeToPrice(-size, value.toDouble(), sl)
                                ))
                        )

                        // Success is reported directly after the replace call, and the replace
                        // result is not inspected.
                        placedStopLossOrder.replace(update = updatedStopLossOrder, tws)
                        strategy._state.update {
                            it.copy(status = StrategyStatus.Success, notice = "Order erfolgreich readjustiert")
                        }
                    }
                    else -> {
                        // A reason is appended only for Rejected states; any other non-active
                        // state gives the bare notice.
                        val reason = when (placedStopLossOrderState) {
                            is OrderState.Rejected -> ": ${placedStopLossOrderState.reason}"
                            else -> ""
                        }
                        strategy._state.update {
                            it.copy(
                                status = StrategyStatus.Error(),
                                notice = "StopLoss-Order abgelehnt$reason"
                            )
                        }
                    }
                }
            }
            else -> {
                // Same suffix rule as for the stop-loss, here applied to the entry order's state.
                val reason = when (placedEntryOrder) {
                    is OrderState.Rejected -> ": ${placedEntryOrder.reason}"
                    else -> ""
                }
                strategy._state.update {
                    it.copy(
                        status = StrategyStatus.Error(),
                        notice = "Entry-Order abgelehnt$reason"
                    )
                }
            }
        }
    }
}
