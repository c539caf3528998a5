/*
 * Boolean property whose dispose cancels the coroutine stored in job, if one is set.
 */
package com.weldenor.trading.lot.util.coroutine

import javafx.beans.property.SimpleBooleanProperty

import kotlinx.coroutines.Job

class FlowBooleanProperty : SimpleBooleanProperty(), FlowProperty<Boolean> {
  var job: Job? = null
  var updating: Boolean = false

  override fun dispose() {
    job?.cancel()
  }
}
