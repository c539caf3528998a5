/*
 * Exposes a session-phase flow as an active/inactive Boolean flow; nothing is collected from the
 * source until collect is called.
 */
package com.weldenor.trading.lot.app.view.settings

import com.weldenor.trading.common.desk.SessionPhase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PhaseActiveFlow(private val source: Flow<SessionPhase>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    source.collect(PhaseActiveCollector(collector))
  }
}
