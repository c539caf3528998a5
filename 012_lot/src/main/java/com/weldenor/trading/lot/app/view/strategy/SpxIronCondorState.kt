/*
 * Holds the immutable screen state for the SPX iron condor strategy. It combines user inputs
 * (contract count, manual release, transmit flags, scheduled task id) with the strategy's
 * checklist state, open position and stats. Every derived property is recomputed from these fields
 * on each read.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.business.strategy.SpxIronCondorOpenPosition
import com.weldenor.trading.lot.business.strategy.SpxIronCondorSettings
import com.weldenor.trading.lot.business.strategy.SpxIronCondorStats
import com.weldenor.trading.lot.business.strategy.state.ChecklistStrategyState
import com.weldenor.trading.lot.business.strategy.state.StrategyMessage
import com.weldenor.trading.lot.business.strategy.state.StrategyStatus
import com.weldenor.trading.lot.common.task.TaskId

internal data class SpxIronCondorState(
	val contracts: Int = 1,
	val manualRelease: Boolean = false,
	val transmit: Boolean = false,
	val transmitReady: Boolean = false,
	val scheduledTaskId: TaskId? = null,
	val timeBasedTradingAvailable: Boolean = false,
	val ignorePreconditionAvailable: Boolean = false,
	val strategyState: ChecklistStrategyState,
	val openPosition: SpxIronCondorOpenPosition? = null,
	val stats: SpxIronCondorStats? = null,
) {
	val running: Boolean get() = strategyState.status == StrategyStatus.Running
	val message: StrategyMessage? get() = strategyState.message
	val error: Boolean get() = strategyState.status is StrategyStatus.Error
	val success: Boolean get() = strategyState.status == StrategyStatus.Success
	val taskRunning: Boolean get() = scheduledTaskId != null
	/**
	 * Resume is offered only when a saved position exists and no task is scheduled.
	 */
	val resumeAvailable: Boolean get() = openPosition != null && !taskRunning
	/**
	 * Every condition must hold; for example, 0 or 1001 contracts blocks the order even when a
	 * preview exists.
	 */
	val canPlaceOrder: Boolean get() = !running &&
		strategyState.canPlaceOrder &&
		strategyState.orderPreview != null &&
		!taskRunning &&
		contracts in 1..1000

	/**
	 * A new settings object is built on each access and carries only contracts and manualRelease.
	 */
	val settings get() = SpxIronCondorSettings(
		contracts = contracts,
		manualRelease = manualRelease,
	)

	/** Anzeige-Bausteine des Order-Previews. */
	val orderPreview: List<PreviewPart> get() = strategyState.orderPreview?.let { preview ->
		buildList {
			// A preview with a changed contract and two orders yields ContractChanged,
			// Contracts(symbol), OrderLine, OrderLine in that order; a missing preview gives an
			// empty list.
			if(preview.contractChanged) add(PreviewPart.ContractChanged)
			add(PreviewPart.Contracts(preview.symbol))
			preview.orders.forEach { add(PreviewPart.OrderLine(it)) }
		}
	} ?: emptyList()

	/**
	 * Each part is one display element of the order preview, listed in screen order.
	 */
	sealed interface PreviewPart {
		data object ContractChanged: PreviewPart
		data class Contracts(val symbol: String): PreviewPart
		data class OrderLine(val text: String): PreviewPart
	}
}
