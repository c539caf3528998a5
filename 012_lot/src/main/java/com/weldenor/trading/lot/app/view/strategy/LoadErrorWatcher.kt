/*
 * Turns load errors from the view's state into an error dialog: each state is mapped to its
 * loadError, repeats are dropped, and each new non-null message is shown with showAndWait inside
 * fx.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Alert
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Reagiert auf [TitanState.loadError] und zeigt ihn in einem Alert-Dialog - de-dupliziert,
 * damit derselbe Fehler nicht wiederholt aufpoppt.
 */
class LoadErrorWatcher(private val view: TitanView) {
    suspend fun watch() {
        view.state
            .map { it.loadError }
            .distinctUntilChanged()
            .collect { err ->
                if (err != null) {
                    fx {
                        Alert(Alert.AlertType.ERROR).apply {
                            title = "Fehler"
                            headerText = "Daten konnten nicht geladen werden"
                            contentText = err
                        }.showAndWait()
                    }
                }
            }
    }
}
