/*
 * Passes each TitanState's message string to the downstream collector, one emit per value.
 */
package com.weldenor.trading.lot.app.view.strategy

import kotlinx.coroutines.flow.FlowCollector

class MessageFlowCollector(private val downstream: FlowCollector<String>) :
	FlowCollector<TitanState> {

	override suspend fun emit(value: TitanState) {
		downstream.emit(value.message)
	}
}
