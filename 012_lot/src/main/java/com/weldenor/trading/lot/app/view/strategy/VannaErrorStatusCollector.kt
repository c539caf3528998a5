/*
 * Mirrors the view state's error flag onto the status label's error pseudo-class, so the label's
 * styling follows errors.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx

import javafx.scene.control.Label

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class VannaErrorStatusCollector(private val view: VannaView, private val status: Label) {
  /**
   * Returns only when the state flow ends; equal consecutive flags are dropped, so the
   * pseudo-class is set once per change.
   */
  suspend fun collectErrors() {
    view.state
      .map(VannaViewState::isError)
      .distinctUntilChanged()
      .collect { isError -> fx { status.pseudoClassStateChanged(errorPClass, isError) } }
  }
}
