/*
 * Receives boolean invalid flags and, inside the fx block, passes each one to toggleError on the
 * label's style classes.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

class InvalidLabelCollector(
	private val label: Label,
) : FlowCollector<Boolean> {
	override suspend fun emit(value: Boolean) {
		fx {
			label.styleClass.toggleError(value)
		}
	}
}
