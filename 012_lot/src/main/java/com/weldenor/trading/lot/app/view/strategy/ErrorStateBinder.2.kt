/*
 * Keeps the description label's error pseudo-class in step with the error flag of each view state.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class ErrorStateBinder(private val view: ZeroDTEClosingPutView, private val description: Label) {
  /**
   * Suspends while collecting, and distinctUntilChanged means the label is only touched when the
   * flag actually flips.
   */
  suspend fun bind() =
    view.state.map { it.error }.distinctUntilChanged()
      .collect { fx { description.pseudoClassStateChanged(errorPClass, it) } }
}
