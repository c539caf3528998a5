/*
 * Wraps every Int it receives in a LotTextFieldState and passes it on, returning only after the
 * downstream emit returns.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.javafx.component.LotTextFieldState
import kotlinx.coroutines.flow.FlowCollector

internal class IntToLotTextFieldCollector(
   private val downstream: FlowCollector<LotTextFieldState<Int>>
): FlowCollector<Int> {
   override suspend fun emit(value: Int) {
      downstream.emit(LotTextFieldState(value))
   }
}
