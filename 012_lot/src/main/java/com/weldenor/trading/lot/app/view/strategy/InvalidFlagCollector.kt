/*
 * Applies each received invalid flag to the label by passing its style classes and the flag to
 * toggleError inside fx.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

internal class InvalidFlagCollector(private val self: Label): FlowCollector<Boolean> {
        override suspend fun emit(invalid: Boolean) {
                fx { toggleError(self.styleClass, invalid) }
        }
}
