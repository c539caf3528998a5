package com.weldenor.trading.lot.business.strategy

import com.weldenor.trading.common.contract.OrderState
import com.weldenor.trading.lot.business.strategy.state.SmartEntryOptionsMessage
import kotlinx.coroutines.flow.update

/** While the entry of [strategy] is working at the broker, its state says that the execution is awaited. */
internal fun entryStateUpdates(strategy: SmartEntryOptionsStrategy): suspend (OrderState) -> Unit = { state ->
    if (state is OrderState.Active && state !is OrderState.Filled) {
        // Filled is excluded even though it passes the Active check, so a filled entry is never
        // reported as still awaiting execution.
        strategy.state.update { it.copy(message = SmartEntryOptionsMessage.AwaitingExecution) }
    }
}

/** The first wait for the entry ends at a terminal state or when it was not transmitted ([entryState]). */
internal fun entryStateTerminal(): suspend (OrderState) -> Boolean = entryState

/** The second wait for the entry ends only at a terminal state. */
internal fun realEntryTerminal(): suspend (OrderState) -> Boolean = { TerminalStatePredicate().test(it) }
