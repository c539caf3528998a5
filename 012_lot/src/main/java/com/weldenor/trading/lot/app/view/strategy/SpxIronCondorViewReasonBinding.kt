package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.i18n.I18n
import com.weldenor.trading.lot.business.strategy.state.ChecklistStepStatus
import com.weldenor.trading.lot.util.coroutine.FlowObjectProperty
import javafx.beans.binding.Bindings
import javafx.scene.control.Label

/**
 * Bind the per-row reason label to the localized [ChecklistStepStatus.message], re-resolving
 * when the locale changes. Hidden when the step has no reason.
 */
private fun bindReasonText(reason: Label, statusProperty: FlowObjectProperty<ChecklistStepStatus>) {
    reason.textProperty().bind(
        Bindings.createStringBinding(
            {
                // A null status or a status without a message yields the empty string, so the
                // label never shows "null".
                statusProperty.value?.message?.render() ?: ""
            },
            statusProperty,
            I18n.localeProperty,
        )
    )
    // Visibility follows the bound text, so the label hides itself whenever no reason resolves.
    reason.visibleProperty().bind(reason.textProperty().isNotEmpty)
}
