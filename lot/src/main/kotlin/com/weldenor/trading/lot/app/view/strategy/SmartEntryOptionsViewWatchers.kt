package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.common.applyLotStyle
import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.business.strategy.SmartEntryUnderlying
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.collections.ObservableList
import javafx.scene.control.Alert
import javafx.scene.control.Label
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** SPX is offered only while the licence allows it; the other underlyings always are. */
internal suspend fun SmartEntryOptionsView.syncUnderlyingItems(items: ObservableList<SmartEntryUnderlying>) {
    // The whole list is replaced on each change of the licence flag, not on other state changes.
    state
        .map { it.spxAllowed }
        .distinctUntilChanged()
        .collect { spxAllowed ->
            fx { items.setAll(SmartEntryUnderlying.entries.filter { spxAllowed || it != SmartEntryUnderlying.SPX }) }
        }
}

/** Marks the short put contract as an error while its strike is outside the allowed deviation. */
internal suspend fun SmartEntryOptionsView.watchShortPutLabel(label: Label) {
    // A leg without a resolved strike is never marked.
    state
        .map { it.shortPutStrike != null && !it.shortPutStrikeValid }
        .distinctUntilChanged()
        .collect { invalid -> fx { label.styleClass.toggleError(invalid) } }
}

/** Marks the short call contract as an error while its strike is outside the allowed deviation. */
internal suspend fun SmartEntryOptionsView.watchShortCallLabel(label: Label) {
    state
        .map { it.shortCallStrike != null && !it.shortCallStrikeValid }
        .distinctUntilChanged()
        .collect { invalid -> fx { label.styleClass.toggleError(invalid) } }
}

/** Marks the description as an error while the strategy reports one. */
internal suspend fun SmartEntryOptionsView.runDescription(description: Label) {
    state
        .map { it.isError }
        .distinctUntilChanged()
        .collect { error -> fx { description.pseudoClassStateChanged(errorPClass, error) } }
}

/** Shows a blocking error dialog for each rejected order, one at a time. */
internal suspend fun SmartEntryOptionsView.runStatus() {
    // Because showAndWait blocks inside fx, the next alert is taken only after the current dialog
    // is closed.
    ctrl.alerts.collect { alert ->
        fx {
            Alert(Alert.AlertType.ERROR).apply {
                title = strategyString("smartEntryOptions.orderRejected.title")
                headerText = strategyString("smartEntryOptions.orderRejected.header")
                contentText = alert.render()
            }.applyLotStyle().showAndWait()
        }
    }
}
