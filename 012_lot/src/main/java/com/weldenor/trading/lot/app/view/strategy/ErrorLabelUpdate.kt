/*
 * Mirrors the error flag of the view's state onto the description label as a CSS pseudo-class, so
 * stylesheets can restyle the label while the flag is true.
 */
package com.weldenor.trading.lot.app.view.strategy

import com.weldenor.trading.lot.app.view.helper.errorPClass
import com.weldenor.trading.lot.util.coroutine.fx
import javafx.scene.control.Label
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class ErrorLabelUpdate(
    private val view: MagicMahomesView,
    private val description: Label,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Repeated equal flags are dropped, so the label is touched only when error flips between
        // true and false.
        view.state.map { it.error }
            .distinctUntilChanged()
            .collect {
                fx {
                    description.pseudoClassStateChanged(
                        errorPClass,
                        it
                    )
                }
            }
    }
}
