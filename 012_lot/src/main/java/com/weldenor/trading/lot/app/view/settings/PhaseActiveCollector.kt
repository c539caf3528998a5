/*
 * Reduces each session phase to one Boolean: true when the phase is up or busy, otherwise false.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.common.desk.SessionPhase
import kotlinx.coroutines.flow.FlowCollector

class PhaseActiveCollector(private val downstream: FlowCollector<Boolean>) :
  FlowCollector<SessionPhase> {
  override suspend fun emit(value: SessionPhase) {
    downstream.emit(value.isUp || value.isBusy)
  }
}
