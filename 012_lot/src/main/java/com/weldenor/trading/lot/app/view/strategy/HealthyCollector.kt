/*
 * On each true health value with no scheduled task, runs the controller's check.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

private class HealthyCollector(
    private val controller: SpxIronCondorController,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && controller.state.value.scheduledTaskId == null) {
            // A null healthyMarket skips the check.
            controller.healthyMarket?.let { controller.check(it) }
        }
    }
}
