/*
 * Turns each strategy state emission into controller output: rejected results not yet reported are
 * recorded in reportedRejections and announced once via rejections, then the state's message and
 * per-order labels are refreshed from the results.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.EquityGrowthSystemStrategyState
import com.weldenor.trading.lot.business.strategy.state.TitanOrderStatus

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class OrderResultCollector(private val controller: TitanController) :
    FlowCollector<EquityGrowthSystemStrategyState> {
    override suspend fun emit(stratState: EquityGrowthSystemStrategyState) {
        // Rejections are tracked by assetKey, so a later rejection for an already reported asset
        // is never announced again.
        val newRejections = stratState.orderResults.filter { res ->
            res.status is TitanOrderStatus.Rejected && res.assetKey !in controller.reportedRejections
        }

        newRejections.forEach { res ->
            controller.reportedRejections.add(res.assetKey)

            val reason = (res.status as TitanOrderStatus.Rejected).reason

            controller.rejections.tryEmit(
                "Die Order für ${res.symbol} wurde abgelehnt: $reason"
            )
        }

        controller.state.update { st ->
            st.copy(
                message = stratState.message,
                orders = st.orders.map { o ->
                    val res = stratState.orderResults.find { it.assetKey == o.assetKey }
                    if (res != null) {
                        o.copy(
                            label = res.status.label,
                            isError = res.status.isError
                        )
                    } else o
                }
            )
        }
    }
}
