/*
 * Mirrors each strategy state into the controller's message fields: the message text plus error
 * and success flags derived from its status.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.SimpleStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class StatusCollector(
    private val controller: SmartEntryEquitiesController
) : FlowCollector<SimpleStrategyState> {

    override suspend fun emit(stratState: SimpleStrategyState) {
        controller.state.update {
            it.copy(
                message = stratState.message,
                messageIsError = stratState.status is StrategyStatus.Error,
                messageIsSuccess = stratState.status == StrategyStatus.Success
            )
        }
    }
}
