/*
 * Places this strategy's put trade and reports each stage through the shared state flow. It checks
 * the size, then either reuses the last determined option or loads the spot price and searches the
 * option chain for today in the New York timezone. It places the order tree only if the chosen
 * contract matches the one the caller expected. With transmit on, it waits for the entry fill,
 * hands off to readjustStopLoss, and checks the time-exit order before marking success. Each
 * failure ends in Error status with a message, and a generic exception is rethrown after that.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.UnsupportedOrderException
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.today
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.toStrategyMessage
import com.weldenor.trading.common.contract.OrderState
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun ZeroDTEClosingPutStrategy.placeOrder(
    desk: Desk,
    size: Int,
    expectedContract: Option?,
    transmit: Boolean,
    reuseLastDetermination: Boolean,
): Unit = coroutineScope {
    // Without an order interface the account cannot trade, so this returns before the status is
    // ever set to Running.
    val orders = desk.orders ?: run {
        reportAccountNotTradable()
        return@coroutineScope
    }
    val accountId = desk.accountNumber
    state.update { it.copy(status = StrategyStatus.Running, message = null) }
    try {
        // The range is inclusive, so 1 and 1000 pass while 0 or 1001 stop here with
        // InvalidQuantity.
        if (size !in 1..1000) {
            state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = StrategyMessage.InvalidQuantity(size)
                )
            }
            return@coroutineScope
        }
        // The cached result is used only when reuse is requested and it is non-null; otherwise the
        // run block's last expression, the Ok value of findBestOption, becomes the determination.
        val ermittlung = lastDetermined.takeIf { reuseLastDetermination } ?: run {
            // Spot laden und beste Option ermitteln.
            val market = desk.market
            state.update { it.copy(message = StrategyMessage.LoadingUnderlyingPrice) }
            val underlyingPrice = when (val outcome = loadSpotPrice(market)) {
                is Outcome.Err -> {
                    state.update { it.copy(status = StrategyStatus.Error, message = outcome.error) }
                    return@coroutineScope
                }
                is Outcome.Ok -> outcome.value
            }
            state.update { it.copy(message = StrategyMessage.LoadingOptionChain) }
            val heute = today(newYorkTimezone)
            when (val outcome = findBestOption(market, heute, underlyingPrice)) {
                is Outcome.Err -> {
                    state.update { it.copy(status = StrategyStatus.Error, message = outcome.error) }
                    return@coroutineScope
                }
                is Outcome.Ok -> outcome.value
            }
        }
        // A null expected contract skips the check, so any newly found option is accepted.
        if (expectedContract == null || ermittlung.option == expectedContract) {
            val constructedOrders = buildOrders(ermittlung, size)
            // The trade is saved before placement, so it is recorded even if placing throws.
            saveTrade(constructedOrders, accountId)
            state.update { it.copy(message = StrategyMessage.PlacingOrder) }
            // The returned handle is what awaitEntry and getState query later, so it must come
            // from this call.
            val placed = orders.place(constructedOrders.orderTree, accountId, transmit)
            if (transmit) {
                state.update { it.copy(message = StrategyMessage.AwaitingFillForReadjustment) }
                // Readjustment waits for the entry fill. An Err here stops the setup before the
                // time-exit check.
                when (val entry = awaitEntry(orders, placed, constructedOrders.entryOrder)) {
                    is Outcome.Ok -> readjustStopLoss(
                        orders, placed, entry.value, constructedOrders, size
                    )
                    is Outcome.Err -> {
                        state.update {
                            it.copy(status = StrategyStatus.Error, message = entry.error)
                        }
                        return@coroutineScope
                    }
                }
                // The time-exit order is checked only after the entry has filled and the stop loss
                // has been readjusted.
                val timeExitState = placed.getState(constructedOrders.timeExitOrder)
                if (timeExitState is OrderState.Rejected) {
                    state.update {
                        it.copy(
                            status = StrategyStatus.Error,
                            message = StrategyMessage.OrderRejected(
                                OrderLabel.TIME_EXIT,
                                timeExitState.reason
                            )
                        )
                    }
                    // Besides the Error status, an alert is emitted that the time-exit protection
                    // is inactive, with the rejection reason.
                    alerts.tryEmit(
                        StrategyAlert.ProtectionInactive(
                            OrderLabel.TIME_EXIT, OrderEvent.REJECTED, timeExitState.reason
                        )
                    )
                }
                // A Success here would overwrite an Error set earlier, such as the time-exit
                // rejection above, so that Error is kept.
                state.update {
                    if (it.status == StrategyStatus.Error) it else it.copy(
                        status = StrategyStatus.Success,
                        message = StrategyMessage.TradeSetupFinished
                    )
                }
            } else {
                // Without transmit there is no fill to wait for, so the setup counts as finished
                // right after placement.
                state.update {
                    it.copy(
                        status = StrategyStatus.Success,
                        message = StrategyMessage.OrderTransmitted(true)
                    )
                }
            }
        } else {
            // User-Feedback.
            setStep(
                stepOption, ChecklistStepStatus.Warning(
                    StrategyMessage.NewContracts(ermittlung.option.symbol, false)
                )
            )

            // Idle with a fresh preview lets the user review the changed contract and start again,
            // since nothing has been placed.
            state.update {
                it.copy(
                    status = StrategyStatus.Idle,
                    message = StrategyMessage.ContractChanged(ermittlung.option.symbol, false),
                    orderPreview = buildPreview(ermittlung, true)
                )
            }
        }
    } catch (e: MarketDataNotAvailableException) {
        // The more specific exception types are caught before the general one so each gets its own
        // message.
        logger.warn(e) { "0DTE Closing Put: Marktdaten-Abo für die API fehlt" }
        state.update {
            it.copy(
                status = StrategyStatus.Error,
                message = e.toStrategyMessage(underlying.symbol, true)
            )
        }
    } catch (e: UnsupportedOrderException) {
        logger.warn(e) { "0DTE Closing Put: UnsupportedOrderException" }
        state.update {
            it.copy(
                status = StrategyStatus.Error,
                message = e.toStrategyMessage()
            )
        }
    } catch (e: Exception) {
        logger.warn(e) { "0DTE Closing Put: Kontrakt nicht gefunden" }
        state.update {
            it.copy(
                status = StrategyStatus.Error,
                message = StrategyMessage.ExecutionFailed
            )
        }
        // The failure is recorded in state first, then rethrown to the caller.
        throw e
    } finally {
        // Clears a leftover Running status so the strategy does not stay in the running state
        // after it returns.
        if (state.value.status == StrategyStatus.Running) {
            state.update { it.copy(status = StrategyStatus.Idle) }
        }
    }
}
