/*
 * Runs one order-placement pass for the strategy and reports each stage through updates to the
 * strategy's shared state. It validates the requested size, resolves the option (reused or freshly
 * scanned), then builds, saves and places the order tree. When transmitting, it waits for the
 * entry fill, readjusts the stop loss and checks the time-exit order. execute is the entry point:
 * it marks the state Running, turns known exceptions into error messages and returns a
 * still-Running status to Idle at the end.
 */
package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.Outcome
import com.weldenor.trading.common.contract.IOrderManager
import com.weldenor.trading.common.contract.MarketDataNotAvailableException
import com.weldenor.trading.common.contract.Option
import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.common.contract.UnsupportedOrderException
import com.weldenor.trading.common.desk.Desk
import com.weldenor.trading.common.newYorkTimezone
import com.weldenor.trading.common.today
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
 * Places the orders for the option selected by [ZeroDTEOpeningPut21Strategy].
 *
 * A non-null [expectedContract] aborts if the scan resolved to a different one.
 * [reuseLastDetermination] skips the rescan and uses the last determined option, if any.
 */
internal class PlaceOrderBlock(
    private val strategy: ZeroDTEOpeningPut21Strategy,
    private val desk: Desk,
    private val size: Int,
    private val expectedContract: Option?,
    private val transmit: Boolean,
    private val reuseLastDetermination: Boolean,
) {

    suspend fun execute() {
        // Without an order manager it reports the account as not tradable and returns before the
        // status becomes Running, so the finally block is never reached.
        val orderManager = desk.orders ?: return strategy.reportAccountNotTradable()
        val accountId = desk.accountNumber
        // Clearing the message drops text left by an earlier run, and Running is the marker that
        // resetRunning looks for.
        strategy.state.update { it.copy(status = StrategyStatus.Running, message = null) }
        try {
            placeOrder(orderManager, accountId)
        } catch (e: MarketDataNotAvailableException) {
            setError(e.toStrategyMessage(underlying = strategy.underlying.symbol, forExecution = true))
        } catch (e: UnsupportedOrderException) {
            setError(e.toStrategyMessage())
        } catch (e: Exception) {
            // Other exceptions are shown as ExecutionFailed and then rethrown, so the caller still
            // sees them after the finally block runs.
            setError(StrategyMessage.ExecutionFailed)
            throw e
        } finally {
            // Only a Running status is reset, so an Error, Success or Idle set by placeOrder is
            // kept.
            resetRunning()
        }
    }

    private suspend fun placeOrder(orderManager: IOrderManager, accountId: String) {
        // The range is inclusive: sizes 1 and 1000 pass, while 0 or 1001 stop here with
        // InvalidQuantity.
        if (size !in 1..1000) {
            return setError(StrategyMessage.InvalidQuantity(size = size))
        }
        // The license limit is checked only after the fixed range, and a non-null violation
        // message becomes the error.
        ZeroDTEOpeningPut21Strategy.quantityLimitViolation(quantity = size, maxQuantity = LicenseManager.argonOpeningPutMaxQuantity)?.let {
            return setError(it)
        }
        // A null result means resolveOption has already stored the error.
        val selection = resolveOption() ?: return
        if (expectedContract != null && selection.option != expectedContract) {
            // The selected contract differs from the expected one: do not place it, show a fresh preview instead.
            strategy.setStep(
                strategy.stepOption,
                ChecklistStepStatus.Warning(StrategyMessage.NewContracts(selection.option.symbol, false)))
            strategy.state.update {
                // MutableStateFlow.update may run this lambda more than once under contention, so
                // the preview can be built repeatedly.
                val preview = strategy.buildPreview(selection, true)
                it.copy(
                    status = StrategyStatus.Idle,
                    message = StrategyMessage.ContractChanged(selection.option.symbol, false),
                    preview = preview)
            }
            // Status is Idle here, so resetRunning leaves this outcome unchanged.
            return
        }
        val context = strategy.buildOrders(selection = selection, strategyRows = size)
        // The trade is saved before any order is sent to the order manager.
        strategy.saveTrade(context = context, accountId = accountId)
        strategy.state.update { it.copy(message = StrategyMessage.PlacingOrder) }
        val placement = orderManager.place(orderTree = context.orderTree, accountNumber = accountId, transmit = transmit)
        // With transmit off, placement ends with a preview success and never waits for a fill.
        if (!transmit) {
            return strategy.state.update { it.copy(status = StrategyStatus.Success, message = StrategyMessage.OrderTransmitted(isPreview = true)) }
        }
        strategy.state.update { it.copy(message = StrategyMessage.AwaitingFillForReadjustment) }
        // A failed wait for the entry fill stores the error and skips both the stop-loss
        // readjustment and the time-exit check.
        when (val entry = strategy.awaitEntry(orderManager, placement, context.entryOrder)) {
            is Outcome.Ok -> strategy.readjustStopLoss(orderManager, placement, entry.value, context, size)
            is Outcome.Err -> return setError(entry.error)
        }
        val timeExitState = placement.getState(context.timeExitOrder)
        // Only a Rejected state of the time-exit order is treated as a failure here, and an alert
        // is also emitted for it.
        if (timeExitState is OrderState.Rejected) {
            setError(StrategyMessage.OrderRejected(label = OrderLabel.TIME_EXIT, reason = timeExitState.reason))
            strategy.alerts.tryEmit(StrategyAlert.ProtectionInactive(label = OrderLabel.TIME_EXIT, event = OrderEvent.REJECTED, reason = timeExitState.reason))
        }
        // A rejected time-exit must not be overwritten by a success message.
        strategy.state.update {
            if (it.status == StrategyStatus.Error) it else it.copy(status = StrategyStatus.Success, message = StrategyMessage.TradeSetupFinished)
        }
    }

    private suspend fun resolveOption(): ZeroDTEOpeningPut21Strategy.SelectedOption? {
        if (reuseLastDetermination) {
            // Reuse applies only when a previous determination exists; otherwise the full scan
            // below runs.
            strategy.lastDetermined?.let { return it }
        }
        val marketData = desk.market
        strategy.state.update { it.copy(message = StrategyMessage.LoadingUnderlyingPrice) }
        val spotPrice = when (val spot = strategy.loadSpotPrice(marketData)) {
            is Outcome.Ok -> spot.value
            is Outcome.Err -> {
                setError(spot.error)
                return null
            }
        }
        strategy.state.update { it.copy(message = StrategyMessage.LoadingOptionChain) }
        // The trading day is taken in the New York timezone, so the option search uses the US
        // market date.
        val today = today(timezone = newYorkTimezone)
        return when (val best = strategy.findBestOption(marketData = marketData, today = today, spotPrice = spotPrice)) {
            is Outcome.Ok -> best.value
            is Outcome.Err -> {
                setError(best.error)
                null
            }
        }
    }

    /**
     * setError returns Unit, which lets callers write return setError(...) to record the error and
     * leave in one step.
     */
    private fun setError(message: StrategyMessage) {
        strategy.state.update {
            it.copy(status = StrategyStatus.Error, message = message)
        }
    }

    private fun resetRunning() {
        if (strategy.state.value.status == StrategyStatus.Running) {
            strategy.state.update { it.copy(status = StrategyStatus.Idle) }
        }
    }
}
