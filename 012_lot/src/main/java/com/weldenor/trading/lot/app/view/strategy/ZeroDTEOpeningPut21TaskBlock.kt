/*
 * Polls the strategy's state every 500 ms and mirrors it into the controller's view state until
 * the strategy reaches Completed or Failed.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.ZeroDTEOpeningPut21Task
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal class ZeroDTEOpeningPut21TaskBlock(
    private val task: ZeroDTEOpeningPut21Task,
    private val controller: ZeroDTEOpeningPut21Controller,
) {
    suspend operator fun invoke() {
        while (true) {
            // The state is read once per pass, so the flag sync, the entry lists and the exit
            // check all use the same snapshot.
            val currentState = controller.strategy.strategyState.value
            // Keep in-memory flag in sync
            if (currentState is StrategyState.PendingConfirmation) {
                // PendingConfirmation sets the transmitted flag and PendingEntry clears it, while
                // any other state leaves it unchanged.
                controller.markPendingConfirmationTransmitted(true)
            } else if (currentState is StrategyState.PendingEntry) {
                controller.markPendingConfirmationTransmitted(false)
            }
            // The entry lists and the confirmed flag are rebuilt on every pass, so the view lags a
            // change by at most about 500 ms.
            controller.state.update { it.copy(orderEntries = currentState.toOrderEntryBlockList(), variableOrderEntries = currentState.toVariableOrderEntryBlockList(), confirmed = controller.strategy.userConfirmed.value) }
            // The terminal state is still published before the loop ends.
            if (currentState is StrategyState.Completed || currentState is StrategyState.Failed) break
            delay(500L)
        }
    }
}
