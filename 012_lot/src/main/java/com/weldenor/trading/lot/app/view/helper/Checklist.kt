/*
 * Maps a checklist step status onto three CSS pseudo-classes of a node, so stylesheets can style
 * success, warning and error.
 */
package com.weldenor.trading.lot.app.view.helper

import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus

import javafx.scene.Node

/**
 * Applies [status] of a [ChecklistStepStatus] to this Node [pseudoClassStates].
 */
fun Node.applyChecklistStepStatus(status: ChecklistStepStatus) {
    // At most one class is on; any other status clears all three.
    pseudoClassStateChanged(donePClass, status is ChecklistStepStatus.Success)
    pseudoClassStateChanged(warningPClass, status is ChecklistStepStatus.Warning)
    pseudoClassStateChanged(errorPClass, status is ChecklistStepStatus.Error)
}
