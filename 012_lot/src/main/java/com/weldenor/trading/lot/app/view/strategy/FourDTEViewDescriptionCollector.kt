/*
 * Reflects each boolean from a flow on the description label: true turns the errorPClass
 * pseudo-class on and false turns it off, with every change made inside fx.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.FlowCollector

class FourDTEViewDescriptionCollector(
  private val description: Label,
) : FlowCollector<Boolean> {

  override suspend fun emit(value: Boolean) {
    fx { description.pseudoClassStateChanged(errorPClass, value) }
  }
}
