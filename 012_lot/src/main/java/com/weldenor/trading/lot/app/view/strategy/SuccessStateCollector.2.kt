/*
 * Applies each incoming Boolean to the description label's success pseudo-class, inside fx.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.successPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.FlowCollector

internal class SuccessStateCollector(private val description: Label) : FlowCollector<Boolean> {
  /**
   * Nothing here filters duplicates, so a repeated value still triggers an update.
   */
  override suspend fun emit(value: Boolean) =
    fx { description.pseudoClassStateChanged(successPClass, value) }
}
