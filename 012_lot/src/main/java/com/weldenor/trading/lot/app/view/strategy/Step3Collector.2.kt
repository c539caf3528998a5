package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.applyChecklistStepStatus
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.flow.FlowCollector

/** Applies each step 3 status to its checklist label on the FX thread. */
internal class Step3Collector(private val step3: Label) : FlowCollector<ChecklistStepStatus> {

    /**
     * No deduplication here, so every emitted status restyles the label. JavaFX nodes may only be
     * changed on the FX thread, hence fx.
     */
    override suspend fun emit(value: ChecklistStepStatus) {
        fx { step3.applyChecklistStepStatus(value) }
    }

}
