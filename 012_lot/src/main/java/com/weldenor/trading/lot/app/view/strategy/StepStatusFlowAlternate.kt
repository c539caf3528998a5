package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.state.ChecklistStep
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The status flow for one [checklist step][step]: the cold [Flow] of its status derived from the
 * strategy state.
 */
private fun Flow<SpxIronCondorState>.statusOfStepAlternate(step: ChecklistStep): Flow<ChecklistStepStatus> =
    map { state -> state.strategyState.statusOf(step) }
