/*
 * Runs one order placement for the strategy on the given desk and reports each stage through the
 * shared state flow. It first checks the quantity range and the license cap. It then reuses or
 * freshly determines the spread, compares it with the contracts the caller expected, fetches the
 * combo mid price, and builds, saves and places the order tree. When transmitting, it waits for
 * the entry fill, readjusts the stop loss and checks the time exit order. Each early exit inside
 * the try leaves its own status, which the finally block keeps.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.Combo
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.UnsupportedOrderException
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.toDouble
import com.weldenor.trading.lot.business.license.LicenseManager
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.OrderEvent
import com.weldenor.trading.lot.business.strategy.state.OrderLabel
import com.weldenor.trading.lot.business.strategy.state.StrategyAlert
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.business.strategy.state.toStrategyMessage
import kotlinx.coroutines.flow.update

/**
 * Builds the order setup and places it, transmitting it when [transmit] is set.
 *
 * @param reuseLastDetermination When true, the last determined spread, if there is one, is reused
 *        instead of a fresh [determineSpread] determination.
 */
internal suspend fun ZeroDTEOpeningPutIWMStrategy.placeOrderBlock(
    desk: Desk,
    size: Int,
    expectedContracts: List<Option>?,
    transmit: Boolean,
    reuseLastDetermination: Boolean,
) {
    // Execute on the bound desk and read the account from it. A desk without an order manager
    // cannot execute.
    val orders = desk.orders ?: run {
        // This return happens before the status is set to Running and outside the try, so the
        // finally block does not run for it.
        reportAccountNotTradable()
        return
    }
    val accountNumber = desk.accountNumber

    state.update { it.copy(status = StrategyStatus.Running, message = null) }

    try {
        // The range is inclusive, so 1 and 1000 pass while 0 or 1001 set Error with
        // InvalidQuantity carrying that size. A return inside the try still runs the finally
        // block, but the Error status is kept there.
        if (size !in 1..1000) {
            state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.InvalidQuantity(size)) }
            return
        }

        // License quantity cap. Checked before any market work: an order over the cap is rejected
        // outright.
        val limitViolation = ZeroDTEOpeningPutIWMStrategy.quantityLimitViolation(
            size,
            LicenseManager.argonOpeningPutIWMMaxQuantity,
        )
        // A non-null result is the message to show, and null means the size is within the cap.
        if (limitViolation != null) {
            state.update { it.copy(status = StrategyStatus.Error, message = limitViolation) }
            return
        }

        // Falls back to a fresh determination when nothing is to be reused.
        val determined = lastDetermined.takeIf { reuseLastDetermination } ?: run {
            state.update { s ->
                s.copy(message = StrategyMessage.DeterminingContracts(plural = true))
            }
            // determineSpread reads the desk's market data, and an Err ends the run with its own
            // error as the message.
            when (val spreadResult = determineSpread(desk.market)) {
                is Outcome.Err -> {
                    state.update {
                        it.copy(status = StrategyStatus.Error, message = spreadResult.error)
                    }
                    return
                }
                is Outcome.Ok -> spreadResult.value
            }
        }
        // The check uses list equality, so both order and content must match, and a null
        // expectedContracts skips it. On a mismatch nothing is placed: the status becomes Idle,
        // not Error, and the order preview is rebuilt with contractChanged = true.
        if (expectedContracts != null && determined.contracts != expectedContracts) {
            setStep(
                stepOption,
                ChecklistStepStatus.Warning(
                    StrategyMessage.NewContracts(
                        symbol = determined.symbol,
                        plural = true,
                    ),
                ),
            )
            state.update {
                it.copy(
                    status = StrategyStatus.Idle,
                    message = StrategyMessage.ContractChanged(
                        symbol = determined.symbol,
                        plural = true,
                    ),
                    orderPreview = buildPreview(determined, contractChanged = true),
                )
            }
            return
        }

        // Mid price of the combo quote.
        state.update { it.copy(message = StrategyMessage.LoadingComboPrice(determined.symbol)) }
        // The signed quantities give the legs' sides: -1 for the short put and 1 for the long put.
        val combo = Combo(-1 to determined.shortPut, 1 to determined.longPut)
        // A null quote or a null mid both end the run with NoMidPrice.
        val comboMid = desk.prices.getBidAsk(combo, ZeroDTEOpeningPutIWMStrategy.COMBO_QUOTE_TIMEOUT)?.mid
        if (comboMid == null) {
            state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.NoMidPrice) }
            return
        }

        // The mid is converted to Double here, and buildOrders derives the order tree, the entry
        // order and the time exit order from it.
        val setup = buildOrders(determined, comboMid.toDouble(), size)
        // The trade is saved before placement, so a record exists even if place throws.
        saveTrade(setup, accountNumber)

        state.update { it.copy(message = StrategyMessage.PlacingOrder) }
        // The returned container is used below to await the entry and to read the state of the
        // time exit order.
        val container = orders.place(setup.orderTree, accountNumber, transmit)

        // Without transmit, the run ends as Success with OrderTransmitted(true) and never waits
        // for a fill.
        if (!transmit) {
            state.update {
                it.copy(status = StrategyStatus.Success, message = StrategyMessage.OrderTransmitted(true))
            }
            return
        }

        state.update { it.copy(message = StrategyMessage.AwaitingFillForReadjustment) }
        val awaitedFill = when (val entryResult = awaitEntry(orders, container, setup.entryOrder)) {
            is Outcome.Err -> {
                state.update { it.copy(status = StrategyStatus.Error, message = entryResult.error) }
                return
            }
            is Outcome.Ok -> entryResult.value
        }
        // Its outcome is not read here. The final update below keeps any Error status already
        // present in state.
        readjustStopLoss(orders, container, awaitedFill, setup, size)

        // A rejected time exit is presented as an error.
        val timeExitState = container.getState(setup.timeExitOrder)
        if (timeExitState is OrderState.Rejected) {
            state.update {
                it.copy(
                    status = StrategyStatus.Error,
                    message = StrategyMessage.OrderRejected(OrderLabel.TIME_EXIT, timeExitState.reason),
                )
            }
            // tryEmit does not suspend, and its result is ignored.
            alerts.tryEmit(
                StrategyAlert.ProtectionInactive(
                    OrderLabel.TIME_EXIT,
                    OrderEvent.REJECTED,
                    timeExitState.reason,
                ),
            )
        }
        // Success, unless an error status was already set above.
        state.update {
            // This keeps an Error set by the time exit check above or by any earlier step, and
            // otherwise reports TradeSetupFinished.
            if (it.status == StrategyStatus.Error) it
            else it.copy(status = StrategyStatus.Success, message = StrategyMessage.TradeSetupFinished)
        }
    } catch (e: MarketDataNotAvailableException) {
        // The message is built from the underlying's symbol, with options = true.
        state.update {
            it.copy(
                status = StrategyStatus.Error,
                message = e.toStrategyMessage(symbol = underlying.symbol, options = true),
            )
        }
        return
    } catch (e: UnsupportedOrderException) {
        state.update { it.copy(status = StrategyStatus.Error, message = e.toStrategyMessage()) }
        return
    } catch (e: Exception) {
        // Every other Exception is rethrown after setting ExecutionFailed. This includes coroutine
        // CancellationException, since it is an Exception subclass.
        state.update { it.copy(status = StrategyStatus.Error, message = StrategyMessage.ExecutionFailed) }
        throw e
    } finally {
        // Back to Idle only while the status is still Running, so a status set above stands.
        if (state.value.status == StrategyStatus.Running) {
            // Only a run whose status is still Running when it leaves is reset here.
            state.update { it.copy(status = StrategyStatus.Idle) }
        }
    }
}
